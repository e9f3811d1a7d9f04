/**
 * Holds a static two-element int array with both entries set to one.
 */
class SoundDefaults {

    public static final int[] values = { 1, 1 };
}
