import static java.awt.event.MouseEvent.MOUSE_ENTERED;
import static java.awt.event.MouseEvent.MOUSE_EXITED;
import static java.awt.event.MouseEvent.MOUSE_MOVED;
import static java.awt.event.MouseEvent.MOUSE_PRESSED;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;
import java.util.stream.IntStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts GoodPair from its page through the stand-in host and plays it through its mouse handlers. */
class GoodPairTest {

    static final File PAGE = new File("src/main/webapp/GoodPair.html");

    AppletViewer viewer;
    GoodPair game;
    ByteArrayOutputStream out = new ByteArrayOutputStream(); // what the host prints
    PrintStream stdout = System.out;

    @BeforeEach
    void outsideNotice() throws Exception {
        // The trial notice takes the first 20 s of every tenth minute; begin well clear of it.
        LocalTime t;
        // Only minute 0 of every ten can give a sum under 22, since minutes 1 to 9 add at least
        // 60. This waits through the 20 s notice plus 2 s, and through the last 20 s before the
        // next notice. For example, 12:30:15 gives 15 and waits, and 12:39:45 waits too.
        while ((t = LocalTime.now()).getMinute() % 10 * 60 + t.getSecond() < 22
                || t.getMinute() % 10 == 9 && t.getSecond() > 40) {
            Thread.sleep(500);
        }
        // Autoflush pushes each printed line into out before an assertion reads it.
        System.setOut(new PrintStream(out, true));
    }

    @AfterEach
    void close() throws Exception {
        if (viewer != null) {
            // stop() kills the game thread, which can leave the AWT locked if it is drawing:
            // let it end its frame instead, as run() does once it is no longer gameThread
            Thread thread = game.gameThread;
            game.gameThread = null;
            // After 5 s the window is closed whether or not the thread has ended.
            thread.join(5000);
            viewer.close();
        }
        System.setOut(stdout);
    }

    void open(File page) throws Exception {
        viewer = AppletViewer.open(page);
        game = (GoodPair) viewer.applet;
        await(() -> game.loaded);
    }

    /** The shipped page with some params changed, beside copies of its art. */
    File page(Path dir, String... nameValues) throws Exception {
        // Every file beside the page is copied, so image params resolve against the new page as
        // they do against the shipped one.
        for (File f : PAGE.getParentFile().listFiles()) {
            Files.copy(f.toPath(), dir.resolve(f.getName()), StandardCopyOption.REPLACE_EXISTING);
        }
        String html = Files.readString(PAGE.toPath());
        for (int i = 0; i < nameValues.length; i += 2) {
            // The name goes into a regular expression and the value into a replacement, so neither
            // may hold regex or $ signs. A name not on the page leaves the page unchanged, and an
            // odd number of arguments throws.
            html = html.replaceFirst("name=\"" + nameValues[i] + "\" value=\"[^\"]*\"",
                    "name=\"" + nameValues[i] + "\" value=\"" + nameValues[i + 1] + "\"");
        }
        Path page = dir.resolve("GoodPair.html");
        Files.writeString(page, html);
        return page.toFile();
    }

    void await(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(10);
        }
    }

    MouseEvent event(int id, int x, int y) {
        return new MouseEvent(game, id, 0, 0, x, y, 1, false);
    }

    /** Hands the applet a mouse event on the AWT's thread, as the AWT does. */
    void mouse(int id, int x, int y) throws Exception {
        // invokeAndWait returns only after the handler has run, so the next assertion sees its
        // effect.
        EventQueue.invokeAndWait(() -> game.dispatchEvent(event(id, x, y)));
    }

    /** The buttons act on the one under the mouse: move over it, then click. */
    void button(int i) throws Exception {
        Rectangle r = game.buttonRects[i];
        mouse(MOUSE_MOVED, r.x + 5, r.y + 5);
        mouse(MOUSE_PRESSED, r.x + 5, r.y + 5);
    }

    /** Clicks the cells in one go on the AWT's thread, as quick clicks come. */
    void turn(int... cells) throws Exception {
        // The clicks go in one AWT task, so the game thread cannot check a pair between them.
        EventQueue.invokeAndWait(() -> {
            for (int cell : cells) {
                // This gives the column from cell % cols and the row from cell / cols, and +1
                // lands inside the cell. With 4 columns, cell 6 is column 2, row 1.
                int x = game.gridX + cell % game.cols * (game.cellWidth + game.cellSpace) + 1;
                int y = game.gridY + cell / game.cols * (game.cellHeight + game.cellSpace) + 1;
                game.dispatchEvent(event(MOUSE_PRESSED, x, y));
            }
        });
    }

    /** Turns two cards and waits for paint() to check them: 0 when removed, -2 when turned back. */
    int turnTwo(int a, int b) throws Exception {
        turn(a);
        turn(b);
        await(() -> game.firstSelected == -1);
        // A face-down card is -1 and a removed one is 0, so a pair turned back sums to -2.
        return game.cardStates[a] + game.cardStates[b];
    }

    int cell(IntPredicate which) {
        // getAsInt throws if no cell matches.
        return IntStream.range(0, game.cardLayout.length).filter(which).findFirst().getAsInt();
    }

    int partner(int a) {
        // Layout values 2k and 2k+1 form pair k. For example, 6 and 7 both give 3.
        return cell(j -> j != a && game.cardLayout[j] / 2 == game.cardLayout[a] / 2);
    }

    int other(int a) {
        return cell(j -> game.cardLayout[j] / 2 != game.cardLayout[a] / 2);
    }

    void clear() throws Exception {
        for (int a = 0; a < game.cardStates.length; a++) {
            if (game.cardStates[a] == -1) {
                // Each pair costs one move here, so clearing 16 cards takes 8 moves.
                turnTwo(a, partner(a));
            }
        }
    }

    int printed(String line) {
        // The limit of -1 keeps trailing empty pieces, so pieces minus one counts every match. The
        // line is read as a regular expression.
        return out.toString().split(line, -1).length - 1;
    }

    boolean all(int state) {
        return Arrays.stream(game.cardStates).allMatch(s -> s == state);
    }

    @Test
    void startShowsAllCardsFaceUpInAShuffledGrid(@TempDir Path dir) throws Exception {
        open(PAGE);
        assertFalse(game.mediaTracker.isErrorAny());
        assertEquals(9, game.cardImages.length); // one image a pair, and the back
        for (Image image : game.cardImages) {
            assertTrue(image.getWidth(null) > 0);
        }
        assertTrue(game.backgroundImage.getWidth(null) > 0 && game.titleImage.getWidth(null) > 0);
        int[] layout = game.cardLayout.clone();
        Arrays.sort(layout);
        // Each of the 16 layout values appears exactly once.
        assertArrayEquals(IntStream.range(0, 16).toArray(), layout);
        assertTrue(all(1));
        assertEquals("00:00:00", game.timerText);

        close(); // a background that fails to load must not stop the frames
        open(page(dir, "bgimage", "missing.gif"));
        // TIMED_WAITING means the thread is asleep between frames.
        await(() -> game.gameThread.getState() == Thread.State.TIMED_WAITING); // frames are drawn
    }

    @Test
    void newGameTurnsAllFaceDownAndStartsTheTimer() throws Exception {
        open(PAGE);
        button(0);
        assertTrue(all(-1));
        assertEquals(0, game.moveCount);
        await(() -> game.timerText.equals("00:00:01"));
    }

    @Test
    void turningCardsRemovesPairsAndTurnsBackOthers() throws Exception {
        open(PAGE);
        button(0);
        int a = 0, b = partner(a);
        turn(a);
        turn(a); // face up already: nothing changes
        assertEquals(1, game.moveCount);
        assertEquals(-1, game.secondSelected);
        turn(b);
        await(() -> game.firstSelected == -1);
        assertEquals(0, game.cardStates[a] + game.cardStates[b]);
        // This takes two face-down cards from different pairs.
        int c = cell(j -> game.cardStates[j] == -1), d = cell(j -> game.cardStates[j] == -1
                && game.cardLayout[j] / 2 != game.cardLayout[c] / 2);
        assertEquals(-2, turnTwo(c, d));
        assertEquals(2, game.moveCount);
        turn(c, d, partner(c)); // a third quick click waits for the pair to be checked
        await(() -> game.firstSelected == -1);
        // A sum of -3 means all three cards are face down once the check is done.
        assertEquals(-3, game.cardStates[c] + game.cardStates[d] + game.cardStates[partner(c)]);
    }

    @Test
    void clearingTheGridWinsKeepsTheRecordAndOpensTheWinLink() throws Exception {
        open(PAGE);
        button(0);
        clear();
        await(() -> game.gameState == 1 && all(1));
        assertEquals(8, game.bestMoves);

        game.winLink = "win.html";
        game.winTarget = "_blank";
        button(0);
        // The mismatch adds a move, so this game takes 9.
        assertEquals(-2, turnTwo(0, other(0)));
        clear();
        await(() -> out.toString().contains("/win.html _blank"));
        assertEquals(8, game.bestMoves); // 9 moves this time
    }

    @Test
    void tooManyMovesOrTooLongLosesAndOpensTheLoseLinkOnce() throws Exception {
        open(PAGE);
        game.loseLink = "lose.html"; // the page's target is _self
        // The mismatch uses the one allowed move, so the next turn goes over the limit.
        game.maxMoves = 1;
        button(0);
        assertEquals(-2, turnTwo(0, other(0)));
        turn(0);
        await(() -> all(1) && printed("/lose.html _self") == 1);
        // This waits three frames, so a link opened on every frame would show up in the count.
        Thread.sleep(3 * game.frameDelay); // opened once, not every frame
        assertEquals(1, printed("/lose.html _self"));

        // From the page, 0 means no limit. Set here after init(), it makes the next game lose at
        // once.
        game.maxTime = 0; // seconds, once init() has read the page
        button(0);
        await(() -> all(1) && printed("/lose.html _self") == 2);
    }

    @Test
    void solveShowsAllAndStopsTheTimer() throws Exception {
        open(PAGE);
        button(0);
        turn(0);
        button(1);
        assertTrue(all(1));
        assertEquals(0, game.moveCount);
        String time = game.timerText;
        // This waits over one second, enough for the timer to tick if it were running.
        Thread.sleep(1200);
        assertEquals(time, game.timerText);
    }

    @Test
    void hoverMarksTheButtonAndLeavingClearsIt() throws Exception {
        open(PAGE);
        Rectangle r = game.buttonRects[1];
        mouse(MOUSE_MOVED, r.x + 1, r.y + 1);
        assertEquals(1, game.hoverButton);
        assertTrue(game.mouseInside);
        mouse(MOUSE_EXITED, 500, 500);
        assertEquals(-1, game.hoverButton);
        assertEquals(-1, game.mouseX);
        assertEquals(-1, game.mouseY);
        assertFalse(game.mouseInside);
    }

    @Test
    void unregisteredShowsTheCreditAndTheNoticeOnlyOpensRegistration() throws Exception {
        open(PAGE);
        assertFalse(game.registered);
        mouse(MOUSE_ENTERED, 10, 10);
        assertTrue(out.toString().contains("status: GoodPair (C) gamestudio.example 2006"));
        button(0);
        EventQueue.invokeAndWait(() -> {
            game.nagCountdown = 15; // the game thread ends the notice outside its minutes: click at once
            game.dispatchEvent(event(MOUSE_PRESSED, game.gridX + 1, game.gridY + 1));
        });
        assertTrue(out.toString().contains("unregistered.cgi?p=GoodPair _blank"));
        assertTrue(all(-1));
        assertEquals(0, game.moveCount);
    }

    @Test
    void closingTheWindowStopsTheGameThread() throws Exception {
        open(PAGE);
        Thread first = game.gameThread;
        await(() -> first.getState() == Thread.State.TIMED_WAITING); // between frames, see close()
        game.stop(); // leaving the page and coming back: the host calls stop() and start()
        game.start();
        Thread thread = game.gameThread;
        await(() -> game.loaded && thread.getState() == Thread.State.TIMED_WAITING); // drawing frames again
        viewer.close();
        // This stops close() in @AfterEach from closing the window a second time.
        viewer = null;
        assertNull(game.gameThread);
        await(() -> !thread.isAlive());
    }

    @Test
    void identicalCardsMatchOnlyWhenTheirPairSharesAnImage(@TempDir Path dir) throws Exception {
        // 8 cells for 4 cards: each card lies twice
        open(page(dir, "total", "2", "pair0", "card0.gif|card0.gif", "pair1", "card1.gif|card2.gif", "row", "2"));
        assertEquals(4, game.cardImages.length); // card0 shared, card1, card2, back
        button(0);
        int a = cell(j -> game.cardLayout[j] == 0);
        assertEquals(0, turnTwo(a, cell(j -> j != a && game.cardLayout[j] == 0)));
        // Both cells show card1, but pair1 has two different images, so they are turned back.
        int c = cell(j -> game.cardLayout[j] == 2);
        assertEquals(-2, turnTwo(c, cell(j -> j != c && game.cardLayout[j] == 2)));
    }

    @Test
    void limitsOfZeroMeanNoLimit(@TempDir Path dir) throws Exception {
        open(page(dir, "maxmoves", "0", "maxtime", "0"));
        button(0);
        // Two seconds pass without a time limit ending the game.
        await(() -> game.timerText.equals("00:00:02"));
        clear();
        await(() -> game.gameState == 1);
    }

    @Test
    void parsingSkipsEmptyFieldsAndRejectsNonNumbers() {
        GoodPair pair = new GoodPair();
        // The empty field between the two bars is dropped.
        assertArrayEquals(new String[] {"a", "b"}, pair.parseStringArray("a||b"));
        assertThrows(NumberFormatException.class, () -> pair.parseIntArray("10 x"));
    }
}
