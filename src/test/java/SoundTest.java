/*
 * Checks SoundManager in the running game. The intro must be queued when the splash is shown, with
 * effects on and with them off. In a match, each event must be heard on its own slot: goal 0,
 * pickup 1, bump 2, tackle 3, slide 4 and throw 5. A listener thread polls all eight sounds every
 * 10 ms, marking each one heard and keeping the most that played at once.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundTest {

    @Test
    public void theIntroIsQueuedOnTheSplash() {
        GameCanvas canvas = Phone.start();
        SoundManager sound = SoundManager.instance;
        // Clearing the flag means the wait can only pass once the splash queues the intro again.
        sound.introPlayed = false;
        Phone.splash();
        assertTrue(Phone.waitFor(() -> sound.introPlayed && sound.intro.isPlaying(), 5));
        // The intro is stopped at once, so it holds back nothing after this.
        Phone.serially(() -> sound.intro.stop());

        Phone.serially(() -> {
            canvas.menu.setSfx(false);
            sound.introPlayed = false;
            canvas.showSplash();
        });
        assertTrue("music on, effects off", Phone.waitFor(() -> sound.introPlayed && sound.intro.isPlaying(), 5));
        Phone.serially(() -> {
            sound.intro.stop();
            // Effects go back on because later tests share this running game.
            canvas.menu.setSfx(true);
        });
    }

    @Test
    public void matchEventsPlayTheirEffectsOneAtATime() throws Exception {
        GameCanvas canvas = Phone.start();
        Phone.newMatch(0);
        SoccerGame game = canvas.game;
        SoundManager sound = SoundManager.instance;
        boolean[] heard = new boolean[8];
        int[] together = {0};
        Thread listener = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                int playing = 0;
                for (int i = 0; i < 8; i++) {
                    if (sound.sounds[i].isPlaying()) {
                        heard[i] = true;
                        playing++;
                    }
                }
                // together holds the largest number of sounds seen playing in a single poll.
                together[0] = Math.max(together[0], playing);
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        listener.start();

        // Waits for silence and the cool-down, so that the goal sound gets its turn.
        Phone.soundReady();
        // A free ball at (80, 30) moving up at 10 per frame, expected to score.
        Phone.serially(() -> {
            game.ball.holder = null;
            game.ball.posX = 80;
            game.ball.posY = 30;
            game.ball.velY = -10;
        });
        assertTrue("goal", Phone.waitFor(() -> heard[0], 10));

        assertTrue(Phone.waitFor(() -> SoccerGame.goalPause == 0 && SoccerGame.gameState == 1, 30));
        // underTheCaptain reads PickupTest's static game, so it must point at this match.
        PickupTest.game = game;
        assertTrue("pickup", until(heard, 1, () -> PickupTest.underTheCaptain(0)));
        assertTrue("bump", until(heard, 2, () -> Phone.serially(() -> {
            game.ball.holder = null;
            game.ball.posX = 40;
            game.ball.posY = 150;
            game.ball.velX = -10;
            game.ball.velY = 0;
        })));
        assertTrue("throw", until(heard, 5, () -> {
            // The captain gets the ball, then key 53 is held for 300 ms.
            Phone.serially(() -> game.ball.setHolder(game.humanCaptain));
            Phone.hold(53);
        }));
        assertTrue("slide", until(heard, 4, () -> {
            // The ball must be free, on the ground and past its release cool-down before the next
            // hold.
            Phone.waitFor(() -> game.ball.releaseCooldown == 0 && game.ball.holder == null && game.ball.height == 0, 10);
            Phone.hold(53);
        }));
        assertTrue("tackle", until(heard, 3, () -> Phone.serially(() -> {
            Player2 captain = game.humanCaptain, opponent = game.players[1][2];
            captain.setState(4, true);
            opponent.setState(0, true);
            // The opponent is placed 4 to the right of the captain, whose state is set to 4.
            opponent.posX = captain.posX + 4;
            opponent.posY = captain.posY;
        })));

        listener.interrupt();
        // Exactly 1 means at least one sound was caught and never two at once; a count of 0 fails
        // too.
        assertTrue("one at a time", together[0] == 1);
    }

    /** Makes the event in play when no sound plays, again while another sound or a goal took its turn, until its effect is heard. */
    static boolean until(boolean[] heard, int effect, Runnable event) {
        // Makes at most 5 tries. Each waits for silence and for play, runs the event, then listens
        // for up to 1 second.
        for (int tries = 0; tries < 5 && !heard[effect]; tries++) {
            Phone.soundReady();
            Phone.waitFor(() -> SoccerGame.goalPause == 0 && SoccerGame.gameState == 1, 30);
            event.run();
            Phone.waitFor(() -> heard[effect], 1);
        }
        return heard[effect];
    }
}
