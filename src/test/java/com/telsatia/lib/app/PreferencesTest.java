/*
 * Round-trips a `Player` through `Preferences.savePlayer` and `loadPlayer`, checking that the id,
 * nickname, and a type-2 score's value and global rank all come back.
 */
package com.telsatia.lib.app;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import com.telsatia.lib.model.Player;
import com.telsatia.lib.model.Score;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Test
    public void savedPlayerLoadsBackWithNicknameAndScores() {
        Preferences prefs = new Preferences(RuntimeEnvironment.getApplication());
        Player player = new Player();
        player.setYoinkId(42);
        player.setNickname("Zorro");
        Score score = new Score();
        score.setScoreType(2);
        score.setScore(1234L);
        score.setGlobalRank(7L);
        player.setScore(score);

        prefs.savePlayer(player);
        Player loaded = prefs.loadPlayer();

        assertEquals(42, loaded.getYoinkId());
        assertEquals("Zorro", loaded.getNickname());
        // The score is read back by its type, 2, so it must be stored under that type.
        assertEquals(1234L, loaded.getScore(2).getScore());
        assertEquals(7L, loaded.getScore(2).getGlobalRank());
    }
}
