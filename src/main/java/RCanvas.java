/*
 * Runs a Reversi game on a GameCanvas. The 8×8 board is a TiledLayer whose cell values are tile
 * indices, and the side to move is held as one of those values. The first showNotify builds the
 * layers and starts a thread in run(), which redraws about every 30 ms, times out the invalid-move
 * message and ends the session after a fixed number of frames. Key presses move a cursor sprite,
 * and FIRE calls playerMove for two players or cpuMove, which plays the human move and then picks
 * the computer reply with scoreMoves, findBestMove or findBestMoveAdvanced. Those searches try
 * moves on the shared board layer and restore it from backBoard or temporary layers, so backBoard
 * is shown while they run. Once the loop has finished, hideNotify writes the board and turn back
 * to the Reversi object and closes the sound players.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;

public class RCanvas extends GameCanvas implements Runnable
{

    private Reversi game;
    /**
     * Stops the run loop once true; hideNotify also checks it to decide whether to hand the board
     * back and release the layers and players.
     */
    private boolean finished;
    private boolean initialised;
    /**
     * Set by endGame or when the intro timer runs out; the next loop pass turns it into finished,
     * so one last frame with the result is still drawn.
     */
    private boolean ended;
    /**
     * Set while a FIRE press is handled so that other keys are ignored. It is cleared at the end
     * of playerMove and cpuMove, or by the run loop once ended is set, because the endGame paths
     * return before clearing it.
     */
    private boolean inputLocked;
    private boolean soundOn;
    /**
     * Makes render show "Invalid Move"; run clears it again after 26 frames.
     */
    private boolean invalidMove;
    /**
     * Set by the two searches when the chosen move leaves the opponent without a reply; board then
     * already holds that move, not the restored position.
     */
    private boolean passed;
    private boolean hintsShown;
    /**
     * Counts frames so that run can request a garbage collection on every twentieth frame.
     */
    private byte frameCounter;
    private byte invalidTimer;
    /**
     * Column and row under the cursor, in the range 0–7. The border collision check in keyPressed
     * keeps them in range, and they always start at 0 together with the sprite in resetGame.
     */
    private byte cursorX;
    private byte cursorY;
    /**
     * Tile value of a colour, 2 for silver and 3 for gold. In two-player mode it swaps after each
     * move; against the computer it stays the human colour, and nextTurn is the computer's.
     */
    private int turn;
    private int nextTurn;
    /**
     * Screen height taken after the switch to full screen; it is the bottom edge for layout,
     * clipping and the soft-key labels.
     */
    private int bottomY;
    /**
     * Disc counts written by countPieces from the board cells, 3 for gold and 2 for silver.
     */
    private int GScore;
    private int SScore;
    /**
     * Discs flipped by the latest flipPieces call; each call resets it, so it must be read right
     * after the move it belongs to.
     */
    private int discsCaptured;
    /**
     * Best greedy score found by the latest scoreMoves call, subtracted by the searches as the
     * opponent's best reply.
     */
    private int highScore;
    /**
     * Frames shown so far; past 1250 the session ends with "End of Demo".
     */
    private int introTimer;
    /**
     * Column and row of the last chosen move. scoreMoves and both searches write them, so a
     * scoreMoves call inside a search overwrites them until the search sets its own result at the
     * end.
     */
    public int bestX;
    public int bestY;

    // Positional weight of each board square used by the computer players
    private int[][] ranking = new int[8][8];

    /**
     * Live position that the player sees. The searches also use it as a scratch board, trying
     * moves on it and restoring it afterwards.
     */
    private TiledLayer board;
    private TiledLayer border;

    /**
     * Copy of the last committed position. It is shown in place of board while the computer
     * searches, and the searches restore board from it.
     */
    private TiledLayer backBoard;

    private LayerManager layers;

    private Image boardImage;

    private Image borderImage;

    /**
     * Cursor over the board. It is hidden whenever the player may not move, and render and FIRE
     * both check its visibility.
     */
    private Sprite selectrect;
    /**
     * Marks the square of the computer's last move.
     */
    private Sprite hintBox;

    private Sprite gDisc;
    private Sprite sDisc;

    /**
     * Status text drawn above the board, such as whose turn it is or the result; the numeric
     * counts are GScore and SScore.
     */
    private String score;

    private String modeName;

    /**
     * Index 0 is the tone sequence played by endGame, and index 1 is the MIDI clip played after
     * each move. The array stays null when MIDI is not supported.
     */
    private Player[] players;

    /**
     * Only stores the references. Building the layers waits for the first showNotify, when the
     * full-screen height is known.
     */
    public RCanvas(Reversi game, Image boardImage, Image borderImage)
    {
        super(false);
        this.game = game;
        this.boardImage = boardImage;
        this.borderImage = borderImage;
        finished = false;
        ended = false;
        initialised = false;
        invalidMove = false;
        frameCounter = 0;
        invalidTimer = 0;
        score = " ";
        modeName = " ";
        introTimer = 0;
    }

    /**
     * Repaint loop on its own thread. While the canvas is shown, each pass updates the timers,
     * sleeps about 30 ms and renders; it stops when finished becomes true.
     */
    public void run()
    {
        Graphics g = getGraphics();

        while (!finished)
        {
            if (isShown())
            {
                // frameCounter is a byte that is reset on the twentieth frame, so a garbage
                // collection is requested about every 600 ms of sleep.
                if (++frameCounter > 19)
                {
                    frameCounter = 0;
                    Runtime.getRuntime().gc();
                }
                // 1250 frames of at least 30 ms sleep each give a session of at least 37.5
                // seconds.
                if (++introTimer > 1250)
                {
                    score = "End of Demo";
                    ended = true;
                    selectrect.setVisible(false);
                }
                try
                {
                    Thread.sleep(30);
                } catch (InterruptedException ie)
                {
                }
                // Turning ended into finished lets this pass render the final frame before the
                // loop exits. Clearing inputLocked keeps the exit keys working after a move that
                // ended the game.
                if (ended)
                {
                    finished = true;
                    inputLocked = false;
                }
                // The message stays up for 26 frames, about 0.8 s of sleep, then hides itself.
                if (invalidMove)
                {
                    if (++invalidTimer > 25)
                    {
                        invalidTimer = 0;
                        invalidMove = false;
                    }
                }

                render(g);
            }
        }
    }

    /**
     * Builds all layers, loads the sprites, fills the ranking table, starts the game state and
     * sound, and finally starts the render thread.
     */
    private void setupGame()
    {
        layers = new LayerManager();
        layers.setViewWindow(0, 0, getWidth(), bottomY);

        // Cells are 28 pixels, so the board is 224 pixels square and the 10×10 border is 280.
        board = new TiledLayer(8, 8, boardImage, 28, 28);
        backBoard = new TiledLayer(8, 8, boardImage, 28, 28);
        border = new TiledLayer(10, 10, borderImage, 28, 28);

        // Tiles: 1 = empty, 2 = silver, 3 = gold, 4 = hint marker
        byte[] mapArray = {1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 2, 3, 1, 1, 1,
            1, 1, 1, 3, 2, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1
        };

        int mapIndex = 0;
        for (int i = 0; i < 8; i++)
        {
            for (int j = 0; j < 8; j++)
            {
                board.setCell(j, i, mapArray[mapIndex]);
                backBoard.setCell(j, i, mapArray[mapIndex]);
                mapIndex++;
            }
        }

        // Only the outer ring of the border has tiles. Its inner cells are 0, which is empty, so
        // the board shows through and the cursor can collide only with the ring.
        byte[] tileArray = {5, 2, 2, 2, 2, 2, 2, 2, 2, 7,
            1, 0, 0, 0, 0, 0, 0, 0, 0, 3,
            1, 0, 0, 0, 0, 0, 0, 0, 0, 3,
            1, 0, 0, 0, 0, 0, 0, 0, 0, 3,
            1, 0, 0, 0, 0, 0, 0, 0, 0, 3,
            1, 0, 0, 0, 0, 0, 0, 0, 0, 3,
            1, 0, 0, 0, 0, 0, 0, 0, 0, 3,
            1, 0, 0, 0, 0, 0, 0, 0, 0, 3,
            1, 0, 0, 0, 0, 0, 0, 0, 0, 3,
            8, 4, 4, 4, 4, 4, 4, 4, 4, 6
        };
        int tileIndex = 0;
        for (int i = 0; i < 10; i++)
        {
            for (int j = 0; j < 10; j++)
            {
                border.setCell(j, i, tileArray[tileIndex]);
                tileIndex++;
            }
        }
        int index = 0;
        // Corners score 9, edges 5, and squares next to a corner 0 or -2. The table is symmetric,
        // so ranking[x][y] and ranking[y][x] are equal and the row-major fill order does not
        // matter.
        int[] rankingArray = {9, 0, 5, 5, 5, 5, 0, 9,
            0, -2, 1, 1, 1, 1, -2, 0,
            5, 1, 1, 1, 1, 1, 1, 5,
            5, 1, 1, 1, 1, 1, 1, 5,
            5, 1, 1, 1, 1, 1, 1, 5,
            5, 1, 1, 1, 1, 1, 1, 5,
            0, -2, 1, 1, 1, 1, -2, 0,
            9, 0, 5, 5, 5, 5, 0, 9
        };
        for (int i = 0; i < 8; i++)
        {
            for (int j = 0; j < 8; j++)
            {
                ranking[i][j] = rankingArray[index];
                index++;
            }
        }

        // Centres the border in the area above bottomY and puts the board one cell inside it. For
        // a 240×320 screen the border lands at (-20, 20) and the board at (8, 48).
        border.setPosition((this.getWidth() - border.getWidth()) / 2, (bottomY - border.getHeight()) / 2);
        board.setPosition(border.getX() + border.getCellWidth(), border.getY() + border.getCellHeight());

        backBoard.setPosition(board.getX(), board.getY());
        backBoard.setVisible(false);

        try
        {
            selectrect = new Sprite(Image.createImage("/select.png"));
            gDisc = new Sprite(Image.createImage("/coins.png"), 28, 28);
            sDisc = new Sprite(Image.createImage("/coins.png"), 28, 28);
            hintBox = new Sprite(Image.createImage("/pointer.png"));
        } catch (IOException ie)
        {
        }

        // Both discs use the same strip image; gDisc shows frame 1 and sDisc keeps frame 0.
        gDisc.setFrame(1);
        gDisc.setPosition(0, 0);
        // Leaves room to the right of the silver icon for its count. For a 240-wide screen this is
        // 240 - 56 - 7 = 177.
        sDisc.setPosition(this.getWidth() - (2 * sDisc.getWidth()) - (sDisc.getWidth() / 4), 0);
        hintBox.setVisible(false);

        // In a LayerManager the first layer appended is painted on top. This puts the icons,
        // cursor and hint box above backBoard, backBoard above board, and the border at the
        // bottom.
        layers.append(sDisc);
        layers.append(gDisc);
        layers.append(selectrect);
        layers.append(hintBox);
        layers.append(backBoard);
        layers.append(board);
        layers.append(border);

        // Must run after the sprites and board exist, because it positions selectrect and may copy
        // a loaded board into both layers.
        resetGame();

        // An audioLevel of 0 turns sound on; initSound can still turn it off again.
        if (game.audioLevel == 0)
        {
            soundOn = true;
            initSound();
        }
        else
            soundOn = false;

        // Started only after every layer and player is set up, because run and render use them
        // straight away.
        new Thread(this).start();
    }

    /**
     * Sets cursor, turn and labels for a new or loaded game. A new two-player game always starts
     * with silver.
     */
    private void resetGame()
    {
        // Puts the cursor on the top-left cell to match cursorX and cursorY being set to 0.
        selectrect.setPosition(board.getX(), board.getY());
        inputLocked = false;
        hintsShown = false;
        cursorX = 0;
        cursorY = 0;

        // Against the computer, or for a loaded game, playerColour decides who moves first, and
        // hideNotify stores the current turn there.
        if ((game.gameMode == 0) && !game.load)
        {
            turn = 2;
            nextTurn = 3;
            score = "Silver to play";
        }
        else
        {
            turn = game.playerColour;
            if (turn == 2)
            {
                score = "Silver to play";
                nextTurn = 3;

            }
            else
            {
                nextTurn = 2;
                score = "Gold to play";
            }
        }

        // Copies boardCells[row][column] into cell (column, row) of both layers, the mirror of
        // what hideNotify saves.
        if (game.load)
        {
            for (int i = 0; i < 8; i++)
            {
                for (int j = 0; j < 8; j++)
                {
                    board.setCell(j, i, game.boardCells[i][j]);
                    backBoard.setCell(j, i, game.boardCells[i][j]);
                }
            }
        }

        // A gameMode outside 0–3 leaves the previous label in place.
        switch (game.gameMode)
        {
            case 0:
                modeName = "2 Player"; break;
            case 1:
                modeName = "Rookie"; break;            
            case 2:
                modeName = "Medium"; break;
            case 3:
                modeName = "Advanced"; break;
        }

        // Needed so that a loaded game shows its real counts, not the counts of the starting
        // position.
        countPieces();
    }

    private void initSound()
    {
        // Passing null lists the content types for every protocol; sound is used only if MIDI is
        // among them.
        String supportedTypes[] = Manager.getSupportedContentTypes(null);

        soundOn = false;
        for (int i = 0; i < supportedTypes.length; i++)
        {
            if (supportedTypes[i].equalsIgnoreCase("audio/midi"))
            {
                soundOn = true;
                break;
            }
        }
        // Returning here leaves players null, which is why playSound and hideNotify check soundOn
        // before touching it.
        if (soundOn == false)
        {
            return;
        }

        players = new Player[2];

        try
        {
           
            byte[] flipSound = {-2, 1, -3, 30,
                -5, 0, 60, 4, 72, 4, 84, 4,
                96, 4, 72, 4, 84, 4, 96, 4, 108, 4, 120, 8,
                -6, 0, -7, 0
            };
            // The player is realized before getControl so that its controls are available, and
            // prefetched so that the first start has less delay.
            players[0] = Manager.createPlayer("device://tone");
            players[0].realize();
            ToneControl c = (ToneControl) players[0].getControl("ToneControl");
            c.setSequence(flipSound);
            VolumeControl vc = (VolumeControl) players[0].getControl("VolumeControl");
            if (vc != null)
            {
                vc.setLevel(40);
            }
            players[0].prefetch();
            
            // players[1] plays the MIDI resource after every move.
            InputStream music = getClass().getResourceAsStream("/ping.mid");
            players[1] = Manager.createPlayer(music, "audio/midi");
            players[1].realize();
            
            players[1].prefetch();

            vc = (VolumeControl) players[1].getControl("VolumeControl");
            if (vc != null)
            {
                vc.setLevel(40);
            }
        } catch (MediaException me)
        {
            // Without both players there is no sound to play or close.
            soundOn = false;
        } catch (IOException ie)
        {
            soundOn = false;
        }
    }

    /**
     * A state above Player.PREFETCHED means the player is STARTED. Sound 0 stops a running
     * sound 1 first, and a player is only started when it is not already running.
     */
    private void playSound(int i)
    {
        if (soundOn)
        {
            // Before sound 0 plays, the MIDI clip is stopped if it is running.
            if ((i == 0) & (players[1].getState() > Player.PREFETCHED))
            {
                try
                {
                    players[1].stop();
                    players[1].setMediaTime(-1);
                } catch (MediaException e)
                {
                }
            }
            if (players[i].getState() <= Player.PREFETCHED)
            {
                try
                {
                    players[i].prefetch();
                    players[i].start();
                } catch (MediaException ie)
                {
                }
            }
        }
    }

    /**
     * Two-player move at the cursor for colour turn. After a legal move it hands the turn to the
     * other side, keeps it when that side must pass, or ends the game when neither side can move.
     */
    private void playerMove()
    {
        boolean valid;

        valid = isLegal(cursorX, cursorY, turn, nextTurn);

        if (valid)
        {

            board.setCell(cursorX, cursorY, turn);
            flipPieces(cursorX, cursorY, turn, nextTurn);
            playSound(1);
            countPieces();

            // A colour with no discs loses at once: no gold means silver wins, and no silver means
            // gold wins.
            if (GScore == 0)
            {
                endGame(2);
                return;
            }
            if (SScore == 0)
            {
                endGame(1);
                return;
            }

            // If the opponent cannot reply but the mover can, turn is left unchanged, so the same
            // colour moves again.
            valid = hasLegalMove(nextTurn, turn);
            if (!valid)
            {
                valid = hasLegalMove(turn, nextTurn);
                if (!valid)
                {
                    endGame(3);
                    return;
                }
            }
            else
            {
                int swapTurn = turn;
                turn = nextTurn;
                nextTurn = swapTurn;
            }

            // Rewrites the status, since a pass leaves the same colour to move.
            if (turn == 2)
            {
                score = "Silver to play";
            }
            else if (turn == 3)
            {
                score = "Gold to play";
            }
        }
        else
        {
            // An illegal square changes nothing on the board; the flag only drives the timed
            // message, and the error alert plays when sound is on.
            invalidMove = true;
            if (soundOn)
            {
                AlertType.ERROR.playSound(game.display);
            }
        }

        inputLocked = false;
    }

    /**
     * Plays the human move at the cursor, then lets the computer play nextTurn with the search for
     * the current mode. It repeats while the human has no reply and ends the game when neither
     * side can move.
     */
    private void cpuMove()
    {
        boolean valid;

        valid = isLegal(cursorX, cursorY, turn, nextTurn);

        if (valid)
        {
            hintBox.setVisible(false);

            board.setCell(cursorX, cursorY, turn);
            flipPieces(cursorX, cursorY, turn, nextTurn);
            // Snapshots the position after the human move; the searches restore board from
            // backBoard after each trial move.
            copyLayer(backBoard, board);
            playSound(1);
            countPieces();

            // Hiding the cursor also blocks FIRE and the hint keys until the human may move again.
            selectrect.setVisible(false);

            if (GScore == 0)
            {
                endGame(2);
                return;
            }
            if (SScore == 0)
            {
                endGame(1);
                return;
            }

            // If the computer has no legal move, the human moves again. The game ends only when
            // the human cannot move either.
            valid = hasLegalMove(nextTurn, turn);

            if (!valid)
            {
                valid = hasLegalMove(turn, nextTurn);

                if (!valid)
                {
                    endGame(3);
                    return;
                }

                selectrect.setVisible(true);
                inputLocked = false;

                if (turn == 2)
                {
                    score = "Silver to play";
                }
                else
                {
                    score = "Gold to play";
                }
                return;
            }

            // The run thread may draw this label while the search runs on the key-event thread.
            score = "Thinking...";

            // The computer keeps moving while the player has no legal move
            do
            {

                // The searches place and undo trial moves on board, so the committed snapshot is
                // shown instead to avoid drawing those trial positions.
                backBoard.setVisible(true);
                board.setVisible(false);

                if (game.gameMode == 1)
                {
                    // Rookie plays the greedy best of ranking plus flipped discs. scoreMoves
                    // restores board from backBoard, then placeMove plays the chosen square for
                    // real.
                    scoreMoves(nextTurn, turn, backBoard);
                    placeMove(bestX, bestY, nextTurn, turn, true);
                }

                if (game.gameMode == 2)
                {
                    findBestMove(nextTurn, turn);

                    // When passed is set the chosen move is already on board, so it is only
                    // committed to backBoard and marked.
                    if (passed)
                    {
                        copyLayer(backBoard, board);
                        hintBox.setPosition(board.getX() + (bestX * board.getCellWidth()), board.getY() + (bestY * board.getCellHeight()));
                        hintBox.setVisible(true);
                    }
                    else
                    {

                        placeMove(bestX, bestY, nextTurn, turn, true);
                    }
                }

                if (game.gameMode == 3)
                {
                    findBestMoveAdvanced(nextTurn, turn);

                    if (passed)
                    {
                        copyLayer(backBoard, board);
                        hintBox.setPosition(board.getX() + (bestX * board.getCellWidth()), board.getY() + (bestY * board.getCellHeight()));
                        hintBox.setVisible(true);
                    }
                    else
                    {
                        placeMove(bestX, bestY, nextTurn, turn, true);
                    }
                }

                // Swapping back is safe because board now holds the committed position again.
                board.setVisible(true);
                backBoard.setVisible(false);

                playSound(1);

                countPieces();

                if (GScore == 0)
                {
                    endGame(2);
                    return;
                }
                if (SScore == 0)
                {
                    endGame(1);
                    return;
                }

                // Hands control back as soon as the human has any legal move.
                if (hasLegalMove(turn, nextTurn))
                {
                    selectrect.setVisible(true);
                    inputLocked = false;
                    if (turn == 2)
                    {
                        score = "Silver to play";
                        inputLocked = false;
                        return;
                    }
                    else
                    {
                        score = "Gold to play";
                        inputLocked = false;
                        return;
                    }
                }

            }
            while (hasLegalMove(nextTurn, turn));

            // Reached when neither side can move, so the winner is decided by the disc counts.
            endGame(3);
            return;
        }
        else
        {
            invalidMove = true;
            if (soundOn)
            {
                AlertType.ERROR.playSound(game.display);
            }
        }

        inputLocked = false;
    }

    /**
     * Puts a disc of colour turn at column x and row y and flips the captured discs, leaving the
     * count in discsCaptured. turn and nextTurn here shadow the fields. With showHint set the move
     * is marked and committed to backBoard.
     */
    private void placeMove(int x, int y, int turn, int nextTurn, boolean showHint)
    {
        board.setCell(x, y, turn);
        flipPieces(x, y, turn, nextTurn);

        if (showHint)
        {
            hintBox.setPosition(board.getX() + (x * board.getCellWidth()), board.getY() + (y * board.getCellHeight()));
            hintBox.setVisible(true);

            copyLayer(backBoard, board);
        }
    }

    /**
     * One-ply search for colour turn, which is the computer here. Each legal move scores ranking
     * plus flipped discs minus the opponent's best greedy reply, and the highest score wins. A
     * move that leaves no reply is taken at once.
     */
    private void findBestMove(int turn, int nextTurn)
    {
        int bX = 0;
        int bY = 0;
        // Ties keep the first square found, scanning row by row, because only a strictly higher
        // score replaces max.
        int max = -100;
        passed = false;

        TiledLayer tempBoard = new TiledLayer(8, 8, boardImage, 28, 28);

        for (int y = 0; y < 8; y++)
        {
            for (int x = 0; x < 8; x++)
            {
                boolean valid = isLegal(x, y, turn, nextTurn);

                if (valid)
                {
                    // Example: a corner (9) that flips 2 discs gives 11. If the best reply is an
                    // edge (5) that flips 1, highScore is 6 and the move scores 5.
                    int move = ranking[x][y];
                    placeMove(x, y, turn, nextTurn, false);

                    move += discsCaptured;

                    valid = hasLegalMove(nextTurn, turn);

                    // A move that leaves the opponent without reply is taken at once
                    if (!valid)
                    {
                        passed = true;
                        bestX = x;
                        bestY = y;
                        return;
                    }

                    // tempBoard holds the position after the trial move, so that scoreMoves can
                    // undo each reply back to it.
                    copyLayer(tempBoard, board);

                    scoreMoves(nextTurn, turn, tempBoard);
                    move -= highScore;

                    if (move > max)
                    {
                        max = move;
                        bX = x;
                        bY = y;
                    }
                    // Restores the position from before the trial move. It relies on board
                    // matching backBoard when the search starts.
                    copyLayer(board, backBoard);
                }
            }
        }
        bestX = bX;
        bestY = bY;
    }

    /**
     * Two-ply search for colour turn. After each trial move it plays the opponent's greedy reply,
     * then tries every follow-up move of its own, scoring each against the opponent's next greedy
     * reply. The first move with the best total is chosen.
     */
    private void findBestMoveAdvanced(int turn, int nextTurn)
    {
        passed = false;
        int bX = 0;
        int bY = 0;
        int max = -100;

        TiledLayer tempBoard = new TiledLayer(8, 8, boardImage, 28, 28);

        for (int y = 0; y < 8; y++)
        {
            for (int x = 0; x < 8; x++)
            {
                boolean valid = isLegal(x, y, turn, nextTurn);

                if (valid)
                {
                    int move = ranking[x][y];

                    placeMove(x, y, turn, nextTurn, false);
                    move += discsCaptured;

                    valid = hasLegalMove(nextTurn, turn);

                    if (!valid)
                    {
                        passed = true;
                        bestX = x;
                        bestY = y;
                        return;
                    }

                    // Snapshot before the reply, so that scoreMoves can undo each trial reply.
                    copyLayer(tempBoard, board);
                    scoreMoves(nextTurn, turn, tempBoard);
                    // bestX and bestY here are the reply that scoreMoves just found, played for
                    // the opponent on board.
                    placeMove(bestX, bestY, nextTurn, turn, false);

                    move -= highScore;

                    // Checks for a follow-up move of the computer after that reply. If there is
                    // none, the move is scored on its first ply alone.
                    valid = hasLegalMove(turn, nextTurn);

                    if (valid)
                    {
                        int origMove = move;
                        // tempBoard is reused as the position after the reply, and each follow-up
                        // is undone back to it.
                        copyLayer(tempBoard, board);

                        for (int possY = 0; possY < 8; possY++)
                        {
                            for (int possX = 0; possX < 8; possX++)
                            {
                                valid = isLegal(possX, possY, turn, nextTurn);

                                if (valid)
                                {
                                    // Example: the first ply scores 0, a follow-up corner that
                                    // flips 3 adds 12, and an opponent reply worth 4 leaves 8.
                                    int newMove = move;
                                    newMove += ranking[possX][possY];

                                    placeMove(possX, possY, turn, nextTurn, false);
                                    newMove += discsCaptured;

                                    valid = hasLegalMove(nextTurn, turn);

                                    if (valid)
                                    {
                                        // A fresh layer each time keeps this snapshot apart from
                                        // tempBoard, which the loop still needs for its own
                                        // restore.
                                        TiledLayer tempBoard2 = new TiledLayer(8, 8, boardImage, 28, 28);
                                        copyLayer(tempBoard2, board);
                                        scoreMoves(nextTurn, turn, tempBoard2);

                                        newMove -= highScore;
                                    }

                                    // bX and bY record the first move of the line, since that is
                                    // the move actually played.
                                    if (newMove > max)
                                    {
                                        max = newMove;
                                        bX = x;
                                        bY = y;
                                    }
                                    copyLayer(board, tempBoard);
                                    move = origMove;
                                }
                            }
                        }
                    }
                    else
                    {
                        if (move > max)
                        {
                            max = move;
                            bX = x;
                            bY = y;
                        }
                    }
                    // Drops the trial move, the reply and any follow-up, returning board to the
                    // committed position.
                    copyLayer(board, backBoard);
                }
            }
        }
        bestX = bX;
        bestY = bY;
    }

    /**
     * Greedy evaluation for colour turn. Each legal square scores ranking plus flipped discs, and
     * after each trial board is copied back from orig, so orig must equal board on entry.
     */
    private void scoreMoves(int turn, int nextTurn, TiledLayer orig)
    {
        highScore = 0;
        int max = -100;
        int bX = 0;
        int bY = 0;
        for (int y = 0; y < 8; y++)
        {
            for (int x = 0; x < 8; x++)
            {
                // Legality is checked against the restored board each time, because the trial
                // moves are undone.
                boolean valid = isLegal(x, y, turn, nextTurn);

                if (valid)
                {
                    int move = ranking[x][y];

                    board.setCell(x, y, turn);
                    flipPieces(x, y, turn, nextTurn);
                    move += discsCaptured;

                    if (move > max)
                    {
                        max = move;
                        bX = x;
                        bY = y;
                    }

                    // Undoes the trial move by copying every cell from orig.
                    for (int i = 0; i < 8; i++)
                    {
                        for (int j = 0; j < 8; j++)
                        {
                            board.setCell(j, i, orig.getCell(j, i));
                        }
                    }
                }
            }
        }

        // With no legal move max stays -100 and bestX and bestY are 0. Callers check hasLegalMove
        // first, except the mode 2 and 3 searches, which return before calling it when the
        // opponent has no reply.
        highScore = max;
        bestX = bX;
        bestY = bY;
    }

    /**
     * A move is legal when the square is empty and, in some direction, one or more enemy discs run
     * up to a disc of the mover. Example from the start position: silver at column 5, row 3 is
     * legal because column 4 holds gold and column 3 holds silver.
     */
    private boolean isLegal(int moveX, int moveY, int turn, int nextTurn)
    {
        boolean valid = false;

        // Only tile 1 counts as empty, so hint markers (4) make a square illegal; this is why FIRE
        // hides the hints first.
        int cell = board.getCell(moveX, moveY);
        if (cell != 1)
        {
            return false;
        }

        int myColour = turn;
        int enemyColour = nextTurn;

        for (int xoffset = -1; xoffset <= 1; xoffset++)
        {
            for (int yoffset = -1; yoffset <= 1; yoffset++)
            {
                // Skips the zero offset, which would not move off the square.
                if (!((xoffset == 0) & (yoffset == 0)))
                {
                    int enemyCount = 0;
                    int x = moveX + xoffset;
                    int y = moveY + yoffset;

                    // Walking off the board ends the direction via the exception
                    try
                    {
                        while (board.getCell(x, y) == enemyColour)
                        {
                            y += yoffset;
                            x += xoffset;
                            enemyCount++;
                        }

                        // A run with no enemy discs, or one that ends on an empty or hint tile,
                        // does not count in that direction.
                        if ((board.getCell(x, y) == myColour) && (enemyCount > 0))
                        {
                            valid = true;
                            return valid;
                        }
                    } catch (IndexOutOfBoundsException e)
                    {
                    }
                }
            }
        }

        return valid;
    }

    /**
     * Copies the 8×8 cells from source to target; the target comes first.
     */
    private static void copyLayer(TiledLayer target, TiledLayer source)
    {
        for (int i = 0; i < 8; i++)
        {
            for (int j = 0; j < 8; j++)
            {
                target.setCell(j, i, source.getCell(j, i));
            }
        }
    }

    /**
     * Uses the same scan as isLegal, but flips every direction whose enemy run ends on an own disc
     * and totals the flips in discsCaptured. The square itself is never read, so it does not
     * matter whether the disc is placed before or after this call.
     */
    private void flipPieces(int moveX, int moveY, int turn, int nextTurn)
    {
        discsCaptured = 0;

        int myColour = turn;
        int enemyColour = nextTurn;

        for (int xoffset = -1; xoffset <= 1; xoffset++)
        {
            for (int yoffset = -1; yoffset <= 1; yoffset++)
            {
                if (!((xoffset == 0) & (yoffset == 0)))
                {
                    int cell;
                    int enemyCount = 0;
                    int x = moveX + xoffset;
                    int y = moveY + yoffset;

                    try
                    {
                        while (board.getCell(x, y) == enemyColour)
                        {
                            y += yoffset;
                            x += xoffset;
                            ++enemyCount;
                        }

                        cell = board.getCell(x, y);
                        if ((cell == myColour) && (enemyCount > 0))
                        {
                            // Walks the run a second time from the start and flips until the own
                            // disc. The first pass ensures that it stops inside the board.
                            x = moveX + xoffset;
                            y = moveY + yoffset;

                            while (board.getCell(x, y) == enemyColour)
                            {
                                board.setCell(x, y, myColour);
                                y += yoffset;
                                x += xoffset;
                                discsCaptured++;
                            }
                        }
                    } catch (IndexOutOfBoundsException e)
                    {
                    }
                }
            }
        }
    }

    /**
     * Counts silver (2) and gold (3) tiles; empty and hint tiles count for neither side.
     */
    private void countPieces()
    {
        GScore = 0;
        SScore = 0;
        for (int i = 0; i < 8; i++)
        {
            for (int j = 0; j < 8; j++)
            {
                if (board.getCell(j, i) == 2)
                {
                    ++SScore;
                }
                else if (board.getCell(j, i) == 3)
                {
                    ++GScore;
                }
            }
        }
    }

    /**
     * Scans the board row by row and returns at the first legal move for current, or false if none
     * is found.
     */
    private boolean hasLegalMove(int current, int next)
    {
        boolean valid = false;

        for (int x = 0; x < 8; x++)
        {
            for (int y = 0; y < 8; y++)
            {
                valid = isLegal(y, x, current, next);

                if (valid)
                {
                    return valid;
                }
            }
        }
        return valid;
    }

    /**
     * Case 1 means silver has no discs and case 2 means gold has none; case 3 decides by the
     * counts and can end in a draw.
     */
    private void endGame(int switcher)
    {
        selectrect.setVisible(false);
        playSound(0);
        switch (switcher)
        {
            case 1:
                score = "Gold Wins!!!";
                break;
            case 2:
                score = "Silver Wins!!!";
                break;
            case 3:
                if (GScore > SScore)
                    score = "Gold Wins!!!";
                else if (SScore > GScore)
                    score = "Silver Wins!!!";
                else if (SScore == GScore)
                    score = "Match Drawn";
                break;

        }
        // The run loop turns this into finished on its next pass.
        ended = true;
    }

    /**
     * Marks every legal square for turn with tile 4. Marks made during the scan do not change the
     * result for later squares, since a run stops on a 4 as it does on an empty tile.
     */
    private void showHints(int turn, int nextTurn)
    {
        hintsShown = true;
        for (int x = 0; x < 8; x++)
        {
            for (int y = 0; y < 8; y++)
            {
                if (isLegal(x, y, turn, nextTurn))
                {
                    board.setCell(x, y, 4);
                }
            }
        }
    }

    /**
     * Turns every hint marker back into an empty tile; this must happen before FIRE checks
     * legality and before the board is saved.
     */
    private void hideHints()
    {
        hintsShown = false;
        for (int x = 0; x < 8; x++)
        {
            for (int y = 0; y < 8; y++)
            {
                if (board.getCell(x, y) == 4)
                {
                    board.setCell(x, y, 1);
                }
            }
        }
    }

    /**
     * Draws one frame into the off-screen buffer. The background is filled first, then the green
     * board area behind the layers, then the text, and finally the buffer is flushed to the
     * screen.
     */
    private void render(Graphics g)
    {
        g.setClip(0, 0, this.getWidth(), bottomY);

        g.setColor(0x940000);
        g.fillRect(0, 0, this.getWidth(), bottomY);

        g.setColor(0x009400);
        g.fillRect(board.getX(), board.getY(), board.getWidth(), board.getHeight());

        // Painting at (0, 0) matches the view window origin set in setupGame.
        layers.paint(g, 0, 0);
        
        g.setColor(0xffffff);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        // The status sits one font height plus 5 pixels above the board.
        g.drawString(score, this.getWidth() / 2, board.getY() - font.getHeight() -5, Graphics.HCENTER | Graphics.TOP);
        g.drawString(modeName, this.getWidth() / 2, 0, Graphics.HCENTER | Graphics.TOP);
        
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        // Each count is drawn just to the right of its disc icon.
        g.drawString(" " + GScore, gDisc.getWidth(), 0, Graphics.LEFT | Graphics.TOP);
        g.drawString(" " + SScore, sDisc.getX() + sDisc.getWidth(), 0, Graphics.LEFT | Graphics.TOP);
        
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        
        // The soft-key labels appear only while the player may act, which is whenever the cursor
        // is visible.
        if (selectrect.isVisible() == true)
        {
            g.setColor(0xffffff);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            g.drawString("Exit", getWidth(), bottomY, Graphics.RIGHT | Graphics.BOTTOM);
            
            if (!hintsShown)
                g.drawString("Show", 0, bottomY, Graphics.LEFT | Graphics.BOTTOM);
            else
                g.drawString("Hide", 0, bottomY, Graphics.LEFT | Graphics.BOTTOM);
            
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            g.drawString("Move", getWidth() / 2, bottomY, Graphics.HCENTER | Graphics.BOTTOM);
        }

        if (ended)
        {
            g.setColor(0xffffff);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            g.drawString("Exit", getWidth(), bottomY, Graphics.RIGHT | Graphics.BOTTOM);
        }

        // Drawn 5 pixels below the board for as long as the run loop keeps the flag set.
        if (invalidMove)
        {
            g.drawString("Invalid Move", this.getWidth() / 2, board.getY() + board.getHeight() + 5, Graphics.HCENTER | Graphics.TOP);
        }

        flushGraphics();
    }

    /**
     * Full screen is set before reading the height so that bottomY covers the whole display. The
     * first showing also runs setupGame.
     */
    public void showNotify()
    {
        this.setFullScreenMode(true);
        bottomY = getHeight();
        if (!initialised)
        {
            initialised = true;
            setupGame();
        }
    }

    /**
     * Leaves full screen. After the loop has finished, it saves the turn and the board, row by
     * row, for a later resumed game, closes the players and drops the layer references.
     */
    public void hideNotify()
    {
        this.setFullScreenMode(false);
        if (finished)
        {
            game.playerColour = turn;
            for (int i = 0; i < 8; i++)
            {
                for (int j = 0; j < 8; j++)
                {
                    // Stores cell (column j, row i) in boardCells[i][j], the same layout that
                    // resetGame reads on load.
                    game.boardCells[i][j] = board.getCell(j, i);
                }
            }
            if (soundOn)
            {
                players[0].close();
                players[1].close();
            }
            gDisc = null;
            sDisc = null;
            selectrect = null;
            hintBox = null;
            boardImage = null;
            borderImage = null;
            board = null;
            border = null;
            layers = null;
        }
    }

    /**
     * Handles the exit and hint keys, then maps the key to a game action to move the cursor or
     * make a move.
     */
    public void keyPressed(int keyCode)
    {
        if (inputLocked)
        {
            return;
        }
        else
        {
            // Any of these key codes marks the loop finished and asks whether to save the game.
            if (((keyCode == -7) || (keyCode == -22) || (keyCode == -8)) & ((inputLocked == false) || (ended == true)))
            {
                // Hint tiles are not board positions, so they are cleared before hideNotify hands
                // the board over.
                if (hintsShown) hideHints();
                finished = true;
                game.displaySave();
            }
            // The hint keys toggle the markers only while the cursor is visible.
            if (((keyCode == -6) || (keyCode == -21)))
            {
                if (selectrect.isVisible())
                {
                    if (!hintsShown) showHints(turn, nextTurn);
                    else hideHints();
                }
            }

            int gameAction = getGameAction(keyCode);

            switch (gameAction)
            {

                case UP:
                {
                    // Each arrow moves the cursor one cell, and undoes the step if the cursor now
                    // overlaps the border ring, so cursorX and cursorY change only when the step
                    // stays on the board.
                    selectrect.move(0, -board.getCellHeight());

                    if (selectrect.collidesWith(border, false))
                    {
                        selectrect.move(0, board.getCellHeight());
                        break;
                    }

                    cursorY--;
                    break;
                }

                case DOWN:
                {
                    selectrect.move(0, board.getCellHeight());

                    if (selectrect.collidesWith(border, false))
                    {
                        selectrect.move(0, -board.getCellHeight());
                        break;
                    }
                    cursorY++;
                    break;
                }

                case LEFT:
                {
                    selectrect.move(-board.getCellWidth(), 0);

                    if (selectrect.collidesWith(border, false))
                    {
                        selectrect.move(+board.getCellWidth(), 0);
                        break;
                    }
                    cursorX--;
                    break;
                }

                case RIGHT:
                {
                    selectrect.move(+board.getCellWidth(), 0);

                    if (selectrect.collidesWith(border, false))
                    {
                        selectrect.move(-board.getCellWidth(), 0);
                        break;
                    }
                    cursorX++;
                    break;
                }

                case FIRE:
                {

                    // FIRE does nothing while the cursor is hidden, during the computer's turn or
                    // after the game has ended.
                    if (((inputLocked == false) && (selectrect.isVisible())) == false)
                    {
                        break;
                    }
                    // Locks input until the move has been handled.
                    inputLocked = true;

                    // Clears the hint markers so that they do not make squares illegal or stay on
                    // the board after the move.
                    if (hintsShown) hideHints();

                    if (game.gameMode == 0)
                    {
                        playerMove();
                    }
                    else
                    {
                        cpuMove();
                    }
                    break;
                }
            }
        }
    }

}
