/*
 * Each test drives the game through the harness by restarting, ticking frames, pressing keys and
 * opening menu entries, then checks screen state, pixels and shown text. The tests share the
 * harness's screen and game objects. Most tests begin with toMenu, and restart(true) is used where
 * values must survive a restart. The Sound stub's getState returns 0 while music plays.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The main menu and its screens.
 */
public class MenuTest extends Harness {
    @Test
    public void startShowsTheIntroOnWhiteThenTheLogoThenTheMenuSlidingInWithMusic() throws Exception {
        restart(false);
        tick(1);
        assertEquals(0, screen.state);
        assertEquals(WHITE, pixel(2, 2));
        assertEquals(INTRO, pixel(48, 32));
        // Ticks until the timer reaches 1, the last intro frame, after which the logo is drawn.
        while (screen.timer > 1) {
            tick(1);
        }
        assertEquals(LOGO, pixel(48, 32));
        tick(3);
        assertEquals(1, screen.state);
        assertEquals(BACKGROUND, pixel(48, 30));
        tick(9);
        assertEquals(PANEL, pixel(6, 50));
        // A state of 0 means the music is playing.
        assertEquals(0, screen.music.getState());
    }

    @Test
    public void mainMenuScrollsItsSixEntriesFourAtATimeAndFireOrTheLeftSoftKeyChooses() throws Exception {
        toMenu();
        assertEquals(ARROW, pixel(88, 48));
        // The arrows mark further entries below and above the four shown rows.
        assertNotEquals(ARROW, pixel(88, 8));
        // Seven presses from entry 0 stop at the last entry, 5, so the selection does not wrap.
        // With four rows shown, the scroll becomes 5 - 3 = 2.
        for (int i = 0; i < 7; i++) {
            press(DOWN);
        }
        assertEquals(5, ((GameScreen) screen).selection);
        assertEquals(2, screen.menuScroll);
        assertEquals(ARROW, pixel(88, 8));
        assertNotEquals(ARROW, pixel(88, 48));
        for (int i = 0; i < 5; i++) {
            press(UP);
        }
        assertEquals(0, screen.menuScroll);
        // The left soft key chooses entry 0, which opens state 6. The right soft key goes back.
        press(SOFT_LEFT);
        assertEquals(6, screen.state);
        press(SOFT_RIGHT);
        tick(10);
        open(4);
        assertEquals(4, screen.state);
    }

    @Test
    public void soundEntrySwitchesTheMusicAndIsKeptAfterARestart() throws Exception {
        toMenu();
        open(1);
        assertFalse(game.soundOn);
        // A nonzero state means the music is not playing.
        assertNotEquals(0, screen.music.getState());
        restart(true);
        // Waits for the menu state, then one more frame, before checking that the sound setting
        // was reloaded.
        while (screen.state != 1) {
            tick(1);
        }
        tick(1);
        assertFalse(game.soundOn);
        assertNotEquals(0, screen.music.getState());
        open(1);
        assertTrue(game.soundOn);
        assertEquals(0, screen.music.getState());
        restart(true);
        assertTrue(game.soundOn);
    }

    @Test
    public void statsShowThePlayTimeAndSixteenLabelledValuesAndScroll() throws Exception {
        toMenu();
        // 3725 seconds is 1 h 2 min 5 s, shown as 1:02:05. stats[16] of 75 shows as DONE:75%.
        game.stats[0] = 3725;
        game.stats[15] = 7;
        game.stats[16] = 75;
        open(2);
        String text = shown();
        assertTrue(text, text.startsWith("TIME PLAYED:1:02:05 LEVELS PLAYED:0"));
        assertTrue(text, text.endsWith("EXITS REACHED:7 DONE:75%"));
        int values = 0;
        for (int i = 0; i < screen.textLines.size(); i++) {
            values += ((byte[]) screen.textLines.elementAt(i))[0] == 53 ? 1 : 0;
        }
        assertEquals(16, values);
        assertNotEquals(ARROW, pixel(88, 8));
        // Sixty presses exceed the line count, so the view stops at the bottom with only the upper
        // arrow lit.
        for (int i = 0; i < 60; i++) {
            press(DOWN);
        }
        assertEquals(ARROW, pixel(88, 8));
        assertNotEquals(ARROW, pixel(88, 48));
        press(SOFT_RIGHT);
        assertEquals(1, screen.state);
    }

    @Test
    public void helpShowsParagraphsAndIconLinesNoWiderThanTheScreen() throws Exception {
        toMenu();
        open(3);
        int icons = 0;
        for (int i = 0; i < screen.textLines.size(); i++) {
            byte[] line = (byte[]) screen.textLines.elementAt(i);
            // A first byte of -2 marks an icon line whose second byte indexes loadIcon. Every
            // other line must fit 82 pixels.
            if (line[0] == -2) {
                icons++;
                assertNotNull(screen.loadIcon(line[1]));
            } else {
                assertTrue(game.textWidth(line, true) <= 82);
            }
        }
        assertEquals(7, icons);
        assertTrue(shown().startsWith("HOW TO PLAY YOU LEFT AND RIGHT WALK"));
        boolean hero = false;
        for (int x = 0; x < 96; x++) {
            // Scans row 32 for the hero's orange pixel.
            hero |= pixel(x, 32) == 0xFF6600;
        }
        assertTrue(hero);
        press(SOFT_RIGHT);
        assertEquals(1, screen.state);
    }

    @Test
    public void aboutShowsTheDescriptorsVersionAndTheOwnerOrText18() throws Exception {
        toMenu();
        open(4);
        assertTrue(shown(), shown().startsWith("VERSION (1.0.0) OF THIS GAME"));
        assertTrue(shown(), shown().endsWith("SCREEN. NOT REGISTERED."));
        press(SOFT_RIGHT);
        tick(10);
        // With an owner name set, the text ends in the upper-cased registration line.
        game.ownerName = "Ann Lee";
        open(0);
        assertTrue(shown(), shown().endsWith("SCREEN. REGISTERED TO ANN LEE."));
    }

    @Test
    public void exitEndsTheMidletAndSavesTheSettings() throws Exception {
        toMenu();
        game.stats[0] = 99;
        open(5);
        tick(1);
        // Once the game exits, it is no longer the emulator's current MIDlet. The restart then
        // reloads stats[0] as 99, showing the stats were saved on exit.
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
        restart(true);
        assertEquals(99, game.stats[0]);
    }
}
