import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts the MIDlet in MicroEmulator's headless host for each test and drives it with the keys
 * and soft keys a player presses.
 */
public class ReversiTest
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5;

	Reversi game;

	@Before
	public void start() throws Exception
	{
		Headless.main(new String[] {"--appclassloader", "system", "Reversi"});
		game = (Reversi) MIDletBridge.getCurrentMIDlet();
		sync();
		assertTrue(game.display.getCurrent() instanceof CMenu);
	}

	/** Waits until the events queued so far, and those they queue, have been handled. */
	void sync() throws Exception
	{
		for (int i = 0; i < 3; i++)
		{
			final CountDownLatch done = new CountDownLatch(1);
			game.display.callSerially(new Runnable()
			{
				public void run()
				{
					done.countDown();
				}
			});
			assertTrue(done.await(10, TimeUnit.SECONDS));
		}
	}

	void keys(int... codes) throws Exception
	{
		for (int code : codes)
		{
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
			sync();
		}
	}

	/** Presses the device's soft key SOFT1 (left) or SOFT2 (right). */
	void soft(String name) throws Exception
	{
		J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		for (Object button : DeviceFactory.getDevice().getButtons())
		{
			if (((J2SEButton) button).getName().equals(name))
			{
				input.buttonPressed((J2SEButton) button, '\0');
				input.buttonReleased((J2SEButton) button, '\0');
			}
		}
		sync();
	}

	/** Picks the entry at index in the list on screen. */
	void choose(int index) throws Exception
	{
		for (int i = 0; i < index; i++)
			keys(DOWN);
		keys(SELECT);
	}

	/** Moves the cursor from the top left square to column x, row y and presses Move. */
	void move(int x, int y) throws Exception
	{
		for (int i = 0; i < x; i++)
			keys(RIGHT);
		for (int i = 0; i < y; i++)
			keys(DOWN);
		keys(SELECT);
	}

	/** Takes the cursor back from column x, row y to the top left square. */
	void moveBack(int x, int y) throws Exception
	{
		for (int i = 0; i < x; i++)
			keys(LEFT);
		for (int i = 0; i < y; i++)
			keys(UP);
	}

	/** Leaves the game with its Exit key and answers the save question with No. */
	void leave() throws Exception
	{
		// A game that has ended takes the Exit key once its frame loop has stopped.
		for (int i = 0; i < 100 && ((Boolean) field("inputLocked")).booleanValue(); i++)
			Thread.sleep(50);
		soft("SOFT2");
		assertTrue(game.display.getCurrent() instanceof CSave);
		soft("SOFT1");
		assertTrue(game.display.getCurrent() instanceof CMenu);
	}

	/** Saves a game through the save question, then brings it back through Load Game. */
	void load(int mode, int colour, int[][] cells) throws Exception
	{
		game.gameMode = mode;
		game.playerColour = colour;
		for (int i = 0; i < 8; i++)
			game.boardCells[i] = cells[i].clone();
		game.displaySave();
		sync();
		soft("SOFT2");
		choose(1);
		assertTrue(game.display.getCurrent() instanceof RCanvas);
	}

	static String[] records() throws Exception
	{
		RecordStore store = RecordStore.openRecordStore("RLevels", false);
		String[] values = new String[store.getNumRecords()];
		for (int id = 1; id <= values.length; id++)
			values[id - 1] = new String(store.getRecord(id));
		store.closeRecordStore();
		return values;
	}

	/** An empty board with the given (column, row, tile) triples set on it, as [row][column]. */
	static int[][] position(int... tiles)
	{
		int[][] cells = new int[8][8];
		for (int[] row : cells)
			Arrays.fill(row, 1);
		for (int i = 0; i < tiles.length; i += 3)
			cells[tiles[i + 1]][tiles[i]] = tiles[i + 2];
		return cells;
	}

	/** The opening position with the given triples set on it. */
	static int[][] opening(int... tiles)
	{
		return position(IntStream.concat(IntStream.of(3, 3, 2, 4, 4, 2, 4, 3, 3, 3, 4, 3), IntStream.of(tiles)).toArray());
	}

	/** The tiles the game's board layer shows, as [row][column]. */
	static int[][] tiles(TiledLayer board)
	{
		int[][] cells = new int[8][8];
		for (int x = 0; x < 8; x++)
			for (int y = 0; y < 8; y++)
				cells[y][x] = board.getCell(x, y);
		return cells;
	}

	int discs()
	{
		int count = 0;
		for (int[] row : game.boardCells)
			for (int cell : row)
				if (cell == 2 || cell == 3)
					count++;
		return count;
	}

	Object field(String name) throws Exception
	{
		Field field = RCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(game.display.getCurrent());
	}

	@Test
	public void newGameOpensOptionsAndBackReturns() throws Exception
	{
		choose(0);
		assertTrue(game.display.getCurrent() instanceof COptions);
		soft("SOFT1");
		assertTrue(game.display.getCurrent() instanceof CMenu);
	}

	@Test
	public void twoPlayerMovesFlipAndPassTheTurn() throws Exception
	{
		choose(0);
		choose(0);
		assertTrue(game.display.getCurrent() instanceof RCanvas);
		move(0, 0);
		leave();
		assertArrayEquals(opening(), game.boardCells);
		assertEquals(2, game.playerColour);

		choose(0);
		choose(0);
		move(4, 2);
		leave();
		assertArrayEquals(opening(4, 2, 2, 4, 3, 2), game.boardCells);
		assertEquals(3, game.playerColour);
	}

	/** Plays one move at column x, row y against the phone at the given level, as silver (2) or gold (3). */
	void phoneReplies(int level, int colour, int x, int y) throws Exception
	{
		choose(0);
		choose(level);
		assertTrue(game.display.getCurrent() instanceof CColour);
		choose(colour - 2);
		move(x, y);
		leave();
		assertEquals(colour, game.boardCells[y][x]);
		assertEquals(6, discs());
		assertEquals(colour, game.playerColour);
	}

	@Test
	public void vsPhoneRookieAsSilverReplies() throws Exception
	{
		phoneReplies(1, 2, 4, 2);
	}

	@Test
	public void vsPhoneMediumAsGoldReplies() throws Exception
	{
		phoneReplies(2, 3, 3, 2);
	}

	@Test
	public void hintsMarkEachLegalSquareAndClear() throws Exception
	{
		choose(0);
		choose(0);
		TiledLayer board = (TiledLayer) field("board");
		soft("SOFT1");
		assertArrayEquals(opening(4, 2, 4, 5, 3, 4, 2, 4, 4, 3, 5, 4), tiles(board));
		soft("SOFT1");
		assertArrayEquals(opening(), tiles(board));
		leave();
	}

	@Test
	public void audioOffIsKept() throws Exception
	{
		choose(2);
		assertEquals(0, ((CSettings) game.display.getCurrent()).getSelectedIndex());
		keys(DOWN, SELECT);
		soft("SOFT1");
		assertTrue(game.display.getCurrent() instanceof CMenu);
		assertEquals(1, game.audioLevel);
		choose(2);
		assertEquals(1, ((CSettings) game.display.getCurrent()).getSelectedIndex());
	}

	@Test
	public void instructionsReturnAndExitEnds() throws Exception
	{
		choose(3);
		assertTrue(game.display.getCurrent() instanceof CHelp);
		soft("SOFT1");
		assertTrue(game.display.getCurrent() instanceof CMenu);
		keys(DOWN, DOWN, DOWN, DOWN);
		// The MIDlet's events stop with it, so its end is awaited instead.
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(SELECT);
		for (int i = 0; i < 100 && MIDletBridge.getMIDletContext(game) != null; i++)
			Thread.sleep(50);
		assertEquals(null, MIDletBridge.getMIDletContext(game));
	}

	@Test
	public void leavingAGameOffersToSaveIt() throws Exception
	{
		choose(0);
		choose(0);
		move(4, 2);
		soft("SOFT1");
		soft("SOFT2");
		assertTrue(game.display.getCurrent() instanceof CSave);
		int[][] left = opening(4, 2, 2, 4, 3, 2);
		assertArrayEquals(left, game.boardCells);
		soft("SOFT2");
		assertTrue(game.display.getCurrent() instanceof CMenu);
		String[] saved = records();
		assertEquals(66, saved.length);
		assertEquals("0", saved[0]);
		assertEquals("3", saved[1]);
		for (int i = 0; i < 8; i++)
			for (int j = 0; j < 8; j++)
				assertEquals(Integer.toString(left[i][j]), saved[2 + (i * 8) + j]);

		choose(0);
		choose(0);
		move(2, 4);
		leave();
		assertArrayEquals(saved, records());
	}

	@Test
	public void loadGameBringsBackTheSavedGame() throws Exception
	{
		choose(1);
		assertTrue(game.display.getCurrent() instanceof COptions);
		// A two player game left with gold to play is saved with Yes.
		choose(0);
		move(4, 2);
		soft("SOFT2");
		soft("SOFT2");
		// A Rookie game as silver, left unsaved, changes the mode and the colour.
		choose(0);
		choose(1);
		choose(0);
		leave();

		// The loaded game, left and saved again, hands back what Load Game brought.
		choose(1);
		soft("SOFT2");
		soft("SOFT2");
		assertEquals(0, game.gameMode);
		assertEquals(3, game.playerColour);
		assertArrayEquals(opening(4, 2, 2, 4, 3, 2), game.boardCells);

		choose(0);
		choose(0);
		leave();
		assertArrayEquals(opening(), game.boardCells);
	}

	@Test
	public void rulesOnLoadedPositions() throws Exception
	{
		// Silver's move leaves gold no reply, so silver moves again and takes gold's last disc.
		int[][] pass = position(0, 0, 2, 1, 0, 3, 7, 6, 3, 7, 7, 2);
		load(0, 2, pass);
		move(2, 0);
		assertEquals("Silver to play", field("score"));
		moveBack(2, 0);
		move(7, 5);
		assertEquals("Silver Wins!!!", field("score"));
		leave();

		// Against the phone, the phone left with no move passes back to the player.
		load(1, 2, pass);
		move(2, 0);
		assertEquals("Silver to play", field("score"));
		leave();
		assertEquals(5, discs());

		// When neither side can move, the discs decide: four gold to three silver.
		load(0, 2, position(0, 0, 2, 1, 0, 3, 4, 7, 3, 5, 7, 3, 6, 7, 3, 7, 7, 3));
		move(2, 0);
		assertEquals("Gold Wins!!!", field("score"));
	}
}
