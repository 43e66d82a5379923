import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

public class GoodPair extends Applet implements Runnable {

    //
    //    INPUT VARIABLES
    //
    String[] cardNames;         // pair1name, pair2name...
    String cardBackName;        // Card back (Hidden cards)
    int cardCount;              // The number of individual cards (twice the number of pairs)
    int[] cardGroups;           // Index into cardImages for each card name; the two cards of a pair share
                                // one image when the second name starts with the first. For example if
                                // only two distinct image files are given, many pairs may use the same image.
    int rows = 4; // The number of rows of cards to display
    int cols = 4; // The number of columns of cards to display
    int showButton = 1;         // Set to 1 to show second button
    int gridWidth;              // How much space to allocate to each grid cell
    int gridHeight;             // How much space to allocate to each grid cell
    Image[] cardImages;         // The images for the card, loaded on start
    String backgroundImageName = ""; // Image for background
    String titleImageName = "";      // Image for title
    Image backgroundImage = null; // Background image, tiled to fill the applet
    Image titleImage = null;    // Image drawn at the title position
    int frameDelay = 200;       // Time between updates, increase to slow down flashing cards
    Color panelBackground, panelForeground; // Colors for panel
    Color buttonBackground, buttonForeground; // Colors for the buttons
    String winSoundFile, clickSoundFile;
    AudioClip winClip, clickClip;

    String winLink = "";        // These next 4 define what url to launch on win or loss of game
    String winTarget = "";
    String loseLink = "";
    String loseTarget = "";

    int maxMoves = -1;
    long maxTime = -1;

    Image offscreenImage = null;        // Setup for double buffering to avoid screen 'blinking'
    Graphics offscreenGraphics = null;

    String[] buttonLabels = {"New", "Solve"}; // Labels for the two buttons -- New Game, and Solve puzzle
    Rectangle[] buttonRects = new Rectangle[2]; // Bounds of the two buttons.
    int hoverButton = -1;               // index of button mouse is hovering over
    boolean mouseInside = false;        // Indicates whether the mouse if hovering over this applet
    int cellWidth, cellHeight;          // Size of each cell in grid
    int gameState = 0;                  // 0 - game on, 1 - won game, 2 - lost game
    int[] cardStates;                    // 0 = removed, 1 = face up, -1 = face down
    int[] cardLayout;                   // This holds the randomized list of cards, holds index into cardGroups
    int moveCount = 0;                  // Number of moves for current game
    int bestMoves = 999;                // Best number of moves (low score)
    int mouseX = -1, mouseY = -1;       // Last mouse position
    int firstSelected = -1;             // Index of first selected card
    int secondSelected = -1;            // Index of second selected card
    boolean pairChecked = false;        // True after a pair was checked, used to pause (frameDelay)
    // Before showing selected cards again. 
    String movesText, winText, loseText, recordText;
    int nagCountdown = 0;               // used to countdown "unregistered" nag
    int gridX = 0, gridY = 0;           // Position of grid on panel
    String timerText = "00:00:00";
    int timerX = 0, timerY = 0;
    long startTime = 0;
    long currentTime = 0;
    long elapsedSeconds = 0;

    //
    // Applet Variables
    //
    MediaTracker mediaTracker;
    int width, height;

    int loadingMode = 1; // set to 1 to show loading messages
    boolean loaded = false;
    int titleX = 0, titleY = 0;

    Color cellBorderColor = new Color(160, 160, 160);
    int cellSpace = 2;

    //
    // Start this trial software section
    //
    boolean registered = false;
    boolean nagShown = false;

    /**
     * All parameters read here are required. A missing one gives a null and fails on trim or
     * parse, except the label texts handled below.
     */
    public final void init() {
        super.init();
        width = size().width;
        height = size().height;

        checkRegistration();
        // The delay in milliseconds between screen updates
        frameDelay = Integer.parseInt(getParameter("delay"));
        loadingMode = Integer.parseInt(getParameter("loading"));
        cardBackName = getParameter("cardback");
        showButton = Integer.parseInt(getParameter("showbutton"));
        if (showButton > 0) {
            showButton = 1;
        } else {
            showButton = 0;
        }

        // The number of pairs (card number = 2 * total)
        int total = Integer.parseInt(getParameter("total"));
        cardCount = 2 * total;

        // Names of card image files in pairs (e.g. pair1 card1.gif, pair1 card2.gif, pair2 card1.gif...)
        cardNames = new String[cardCount + 1]; // Leave room for one card back image

        for (int i = 0; i < total; i++) {
            // Each "pairN" parameter needs two names separated by "|". Empty fields are dropped by
            // the tokenizer, so fewer than two names gives an index error.
            String[] pair = parseStringArray(getParameter("pair" + i).trim());
            cardNames[2 * i] = pair[0];
            cardNames[2 * i + 1] = pair[1];
        }
        cardNames[cardCount] = cardBackName.trim(); // Add card back name, remember cards are indexed from 0!

        winSoundFile = getParameter("winfile");
        clickSoundFile = getParameter("clickfile");

        // Set the position (upper left corner) of buttons
        int[] pos = parseIntArray(getParameter("startpos"));
        buttonRects[0] = new Rectangle(pos[0], pos[1], 50, 20);

        pos = parseIntArray(getParameter("solvepos"));
        buttonRects[1] = new Rectangle(pos[0], pos[1], 50, 20);

        pos = parseIntArray(getParameter("gamepos"));
        gridX = pos[0];
        gridY = pos[1];

        pos = parseIntArray(getParameter("titlepos"));
        titleX = pos[0];
        titleY = pos[1];

        pos = parseIntArray(getParameter("timerpos"));
        timerX = pos[0];
        timerY = pos[1];

        backgroundImageName = getParameter("bgimage").trim();
        titleImageName = getParameter("titleimage").trim();

        pos = parseIntArray(getParameter("panelbg"));
        panelBackground = new Color(pos[0], pos[1], pos[2]);

        pos = parseIntArray(getParameter("panelfg"));
        panelForeground = new Color(pos[0], pos[1], pos[2]);

        pos = parseIntArray(getParameter("buttonbg"));
        buttonBackground = new Color(pos[0], pos[1], pos[2]);

        pos = parseIntArray(getParameter("buttonfg"));
        buttonForeground = new Color(pos[0], pos[1], pos[2]);

        // The link parameters likewise need both a link and a target, separated by "|".
        String[] strs = parseStringArray(getParameter("winlink").trim());
        winLink = strs[0];
        winTarget = strs[1];

        strs = parseStringArray(getParameter("loselink").trim());
        loseLink = strs[0];
        loseTarget = strs[1];

        // Number of rows and columns of cards
        rows = Integer.parseInt(getParameter("row"));
        cols = Integer.parseInt(getParameter("col"));

        gridWidth = Integer.parseInt(getParameter("gridwidth"));
        gridHeight = Integer.parseInt(getParameter("gridheight"));
        cellSpace = Integer.parseInt(getParameter("cellspace"));

        maxMoves = Integer.parseInt(getParameter("maxmoves"));
        // A limit of 0 or below is replaced by 1 << 24 (16777216) moves, so in practice there is
        // no move limit.
        if(maxMoves <= 0) maxMoves = 1 << 24;

        maxTime = Integer.parseInt(getParameter("maxtime"));
        // maxtime is given in minutes and compared against elapsed seconds. For example, 5 becomes
        // 300. A value of 0 or below becomes 36000 seconds, which is 10 hours.
        if (maxTime <=0 ) {
            maxTime = 60 * 60 * 10; //10 hrs
        } else {
            maxTime *= 60; // in mins
        }

        buttonLabels[0] = getParameter("NewGameText");
        buttonLabels[1] = getParameter("SolvePuzzleText");

        // Missing labels default to empty text
        if (getParameter("MovesCountText") != null) {
            movesText = getParameter("MovesCountText").trim();
        } else {
            movesText = "";
        }
        if (getParameter("RecordText") != null) {
            recordText = getParameter("RecordText").trim();
        } else {
            recordText = "";
        }
        winText = getParameter("WinText");
        loseText = getParameter("LoseText");

        winClip = getAudioClip(getDocumentBase(), winSoundFile);
        clickClip = getAudioClip(getDocumentBase(), clickSoundFile);

        // The grid size is the cells plus the gaps between them. For example, 4 columns of 60 with
        // cellSpace 2 gives 4*60 + 3*2 = 246.
        setupLayout((cols * gridWidth) + ((cols - 1) * cellSpace), (rows * gridHeight) + ((rows - 1) * cellSpace),
                gridWidth, gridHeight);

        repaint();
        offscreenImage = createImage(width, height);
        offscreenGraphics = offscreenImage.getGraphics();
        resize(width, height);
    }

    Thread gameThread = null;

    public final void start() {
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * gameThread is cleared so start() creates a new thread. run() loops only while it is the
     * current gameThread.
     */
    public final void stop() {
        if (gameThread != null && gameThread.isAlive()) {
            gameThread.stop();
        }
        gameThread = null;
        loaded = false; // start() loads the images again
        cardImages = null;
    }

    public final void run() {
        int framectr = 0;
        if (!loaded) {
            Graphics g = getGraphics();
            mediaTracker = new MediaTracker(this);
            int i = 0;
            int groupIdx = 0;
            cardGroups = new int[cardCount + 1];
            Vector vec = new Vector();

            for (i = 0; i < cardCount + 1; i++) {
                // Even slots start a pair, so they always open a new image group. The last slot is
                // the card back and always gets its own group. An odd slot joins the previous
                // card's group when its name starts with the previous name. For example,
                // "a.gif|a.gif" gives both cards of the pair one image index.
                if (i % 2 == 0 || i == cardCount) { // first card always adds to group, and last card
                    groupIdx++;                   // (card back) always gets added to its group
                    vec.addElement(cardNames[i]);
                } else {
                    // all other cards check if they are in same group as previous card
                    if (!cardNames[i].startsWith(cardNames[i - 1])) {
                        groupIdx++;
                        vec.addElement(cardNames[i]);
                    }
                }
                // groupIdx is raised before use, so it is one ahead of the zero-based index into
                // cardImages.
                cardGroups[i] = groupIdx - 1; // remember indices start at 1, so subtract 1
            }
            cardImages = new Image[vec.size()];
            for (i = 0; i < vec.size(); i++) {
                if (loadingMode == 1) // If loading mode is selected, print each image as it loads
                {
                    g.setColor(Color.white);
                    g.fillRect(0, 0, width, height);
                    g.setColor(Color.black);
                    g.drawString("Loading \"" + vec.elementAt(i) + "\"...", 4, 29);
                }
                cardImages[i] = getImage(getDocumentBase(), (String) vec.elementAt(i));
                mediaTracker.addImage(cardImages[i], i);
                waitForImage(i);
            }
            if (!backgroundImageName.trim().toUpperCase().startsWith("NONE")) { // No background image if "none"
                if (loadingMode == 1) {

                    g.setColor(Color.white);
                    g.fillRect(0, 0, width, height);
                    g.setColor(Color.black);
                    g.drawString("Loading background \"" + backgroundImageName + "\"...", 4, 29);
                }
                backgroundImage = getImage(getDocumentBase(), backgroundImageName);
                // The background uses tracker ID cardCount, which is above every card image ID
                // used here.
                mediaTracker.addImage(backgroundImage, cardCount);
                waitForImage(cardCount);
                if (backgroundImage.getWidth(this) <= 0) {
                    backgroundImage = null; // failed to load: fill with the panel colour
                }
            }
            if (titleImageName.equalsIgnoreCase("none")) {
                titleImage = null;
            } else {
                if (loadingMode == 1) {

                    g.setColor(Color.white);
                    g.fillRect(0, 0, width, height);
                    g.setColor(Color.black);
                    g.drawString("Loading \"" + titleImageName + "\"...", 4, 29);
                }
                titleImage = getImage(getDocumentBase(), titleImageName);

                // The title image shares tracker ID 0 with the first card image. That image is
                // already complete, so the wait only covers the title.
                mediaTracker.addImage(titleImage, 0);
                waitForImage(0);

            }
            // The loaded flag is set only after every image has finished. paint draws nothing
            // until then, because it needs the image sizes.
            resize(width, height); // forces a layout update for the applet
            repaint();
            loaded = true;
        }
        System.gc();
        Graphics g = getGraphics();
        while (Thread.currentThread() == gameThread) {
            // The explicit garbage collection runs roughly every 1000 frames.
            if (framectr++ > 1000) {
                framectr = 0;
                System.gc();
            }
            paint(g);

            try {
                Thread.sleep(frameDelay);
            } catch (InterruptedException e1) {
            }
            if (startTime > 0) {
                String zeroPrepend = "";
                currentTime = System.currentTimeMillis();
                // This is the timer text in hh:mm:ss form. For example, 3725 s gives hrs 1, mins
                // 2, secs 5, which is "01:02:05".
                elapsedSeconds = (currentTime - startTime) / 1000;
                int hrs = (int) (elapsedSeconds / (60 * 60));
                int numMins = (int) ((elapsedSeconds % (60 * 60)) / 60);
                int secs = (int) (elapsedSeconds % 60);

                if (hrs < 10) {
                    zeroPrepend += "0" + hrs + ":";
                } else {
                    zeroPrepend += hrs + ":";
                }
                if (numMins < 10) {
                    zeroPrepend += "0" + numMins + ":";
                } else {
                    zeroPrepend += numMins + ":";
                }
                if (secs < 10) {
                    zeroPrepend += "0" + secs;
                } else {
                    zeroPrepend += "" + secs;
                }
                timerText = zeroPrepend;
                if (gameState == 0) {
                    // A time-out is only possible while a game is running, since startTime is 0
                    // otherwise.
                    if (elapsedSeconds > maxTime) {
                        gameState = 2;
                        startTime = 0;
                        paint(g); // show the loss before the lose link resets gameState
                    }// time-out
                }
            }
            // win game -- open the win link unless it is "none"
            if (gameState == 1) {
                if (!winLink.equalsIgnoreCase("none")) {
                    startTime = 0;
                    try {
                        URL url = new URL(getDocumentBase(), winLink);
                        getAppletContext().showDocument(url, winTarget);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Returning to 0 after opening the link stops the link from being reopened on
                    // every frame.
                    gameState = 0; // reset state so we don't keep showing
                }
            }
            if (gameState == 2) {
                if (!loseLink.equalsIgnoreCase("none")) {
                    // lose game -- open the lose link unless it is "none"
                    startTime = 0;
                    try {
                        URL url = new URL(getDocumentBase(), loseLink);
                        getAppletContext().showDocument(url, loseTarget);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    gameState = 0; // reset state so we don't keep showing
                }
            }
            if (!registered) {
                Date d = new Date();
                // During the first 20 seconds of every tenth minute, nagCountdown counts from 20
                // down to 0 and paint shows the notice instead of the game.
                if (d.getMinutes() % 10 == 0 && d.getSeconds() <= 20) { // nag during the first 20 seconds of every tenth minute
                    nagCountdown = 20 - d.getSeconds();
                    if (nagCountdown < 3 && !nagShown) {
                        try {
                            URL url = new URL(getDocumentBase(), "http://www.gamestudio.example/cgi-bin/unregistered.cgi?p=GoodPair");
                            getAppletContext().showDocument(url);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    nagCountdown = 0;
                }
            }
        }
    }

    /**
     * Splits on single spaces. Any token that is not an integer throws NumberFormatException.
     */
    final int[] parseIntArray(String str) {
        StringTokenizer st = new StringTokenizer(str, " ");
        int[] tmpints = new int[st.countTokens()];
        for (int i = 0; i < tmpints.length; i++) {
            tmpints[i] = Integer.parseInt(st.nextToken());
        }
        return tmpints;
    }

    /**
     * Splits on "|". Empty fields between separators are skipped, so "a||b" gives two entries.
     */
    final String[] parseStringArray(String str) {
        StringTokenizer st = new StringTokenizer(str, "|");
        String[] tmpstrings = new String[st.countTokens()];
        for (int i = 0; i < tmpstrings.length; i++) {
            tmpstrings[i] = st.nextToken();
        }
        return tmpstrings;
    }

    public final Dimension preferredSize() {
        return new Dimension(width, height);
    }

    public final void setupLayout(int width, int height, int cW, int cH) {
        cellWidth = cW;
        cellHeight = cH;

        cardLayout = null;
        cardLayout = new int[rows * cols];
        for (int i = 0; i < rows * cols; i++) {
            // Cells are filled with card indices in order and wrap with i % cardCount. A grid
            // larger than cardCount therefore repeats cards. cardCount must not be zero here.
            cardLayout[i] = i % cardCount;
        }
        cardStates = null;
        cardStates = new int[rows * cols];
        // Start out with facing up, so all matches are shown at startup
        fillStates(1);
        shuffleCards();
    }

    public final void fillStates(int filltype) {
        for (int i = 0; i < rows * cols; i++) {
            cardStates[i] = filltype;
        }
    }

    public final void shuffleCards() {
        int tmp = 0, q1 = 0, q2 = 0;
        int numCells = rows * cols;
        // Loop through a bunch of times and reshuffle cards
        for (int i = 0; i < 1 * numCells; i++) {
            q1 = i;
            // The scaled random value is rounded and reduced mod numCells to pick a swap partner
            // for cell i. A pick equal to i is moved to the next cell, so every pass swaps two
            // distinct cells. This relies on numCells being at least 2.
            q2 = ((int) (Math.round(Math.random() * 10 * numCells* numCells) % numCells));
            if (q1 == q2) {
                q2 = (q1 + 1) % numCells;
            }
            tmp = cardLayout[q1];
            cardLayout[q1] = cardLayout[q2];
            cardLayout[q2] = tmp;
        }
    }

    public final void update(Graphics g) {
        paint(g);
    }

    public final synchronized void paint(Graphics g) {
        int xOfs = 0;
        int yOfs = 0;
        int numCells = rows * cols;
        // Setup offscreen double buffer
        if (offscreenGraphics == null) {
            offscreenImage = createImage(width, height);
            offscreenGraphics = offscreenImage.getGraphics();
        }
        if (!loaded) {
            return;
        }
        if (nagCountdown > 0) {
            offscreenGraphics.setColor(Color.blue);
            offscreenGraphics.fillRect(0, 0, width, height);
            offscreenGraphics.setColor(Color.white);

            String txt[] = {"\"GoodPair\"", "by", "www.gamestudio.example", "Click to register: " + nagCountdown};
            int textHeight = (height / 2) - 30;
            for (int i = 0; i < 4; i++) {
                if (i == 0) {
                    offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 14));
                } else {
                    offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));
                }
                int xLoc = (width - offscreenGraphics.getFontMetrics().stringWidth(txt[i])) / 2;
                offscreenGraphics.drawString(txt[i], xLoc, textHeight);
                if (i == 0) {
                    textHeight += 16;
                } else if (i == 2) {
                    offscreenGraphics.setColor(Color.yellow);
                    textHeight += 20;
                } else {
                    textHeight += 13;
                }
            }

            g.drawImage(offscreenImage, 0, 0, this);
            return;
        }
        if (backgroundImage != null) {
            // The background image is tiled in steps of its own size, which is known because
            // loading finished first.
            for (int i = 0; i < (height - 1); i += backgroundImage.getHeight(this)) {
                for (int j = 0; j < (width - 1); j += backgroundImage.getWidth(this)) {
                    offscreenGraphics.drawImage(backgroundImage, j, i, this);
                }
            }
        } else {
            offscreenGraphics.setColor(panelBackground);
            offscreenGraphics.fillRect(0, 0, width, height);
        }

        if (titleImage != null) { // Draw title image
            offscreenGraphics.drawImage(titleImage, xOfs + titleX, yOfs + titleY, this);
        }

        // Draw the cards: face up, face down, or nothing for removed ones
        for (int i = 0; i < numCells; i++) {
            int col = i % cols;
            int row = i / cols;
            int ix = xOfs + gridX + (col * cellWidth) + (col * cellSpace);
            int iy = yOfs + gridY + (row * cellHeight) + (row * cellSpace);
            // Face-up images are centered in the cell. The back image below is drawn at the cell
            // corner without centering.
            int left = (cellWidth - cardImages[cardGroups[cardLayout[i]]].getWidth(this)) / 2;
            int top = (cellHeight - cardImages[cardGroups[cardLayout[i]]].getHeight(this)) / 2;

            if (cardStates[i] == 1) {
                offscreenGraphics.drawImage(cardImages[cardGroups[cardLayout[i]]], ix + left, iy + top, this);
            } else if (cardStates[i] == -1) {
                offscreenGraphics.drawImage(cardImages[cardGroups[cardCount]], ix, iy, this);
            }

            // Removed cards (state 0) leave an empty cell with no border.
            if (cardStates[i] != 0) {
                offscreenGraphics.setColor(cellBorderColor);
                offscreenGraphics.draw3DRect(ix, iy, cellWidth - 1, cellHeight - 1, true);
                offscreenGraphics.draw3DRect(ix + 1, iy + 1, cellWidth - 3, cellHeight - 3, true);
            }
        }

        // Here after a pair was checked -- pause one extra frame
        if (pairChecked) {
            try {
                Thread.sleep(frameDelay);
            } catch (InterruptedException e1) {
            }
            pairChecked = false;
        }
        if (firstSelected != -1 && secondSelected != -1) {
            // Different cards of the same pair match; identical cards match only if the pair shares one image
            if (cardLayout[firstSelected] != cardLayout[secondSelected] && // make sure they are not the same card
                    (cardLayout[firstSelected] / 2) == (cardLayout[secondSelected] / 2)) { // both cards belong to the same pair
                cardStates[firstSelected] = cardStates[secondSelected] = 0;
            } else // If cards are identical, regular checks apply...
            if (cardLayout[firstSelected] == cardLayout[secondSelected]) {
                int crdIdx = (cardLayout[firstSelected] / 2) * 2; // Figure out cards group
                if (cardGroups[crdIdx] == cardGroups[crdIdx + 1]) {
                    cardStates[firstSelected] = cardStates[secondSelected] = 0; // remove, if in same group
                } else {
                    cardStates[firstSelected] = cardStates[secondSelected] = -1; // Show facedown, not in same group
                }
            } else {
                cardStates[firstSelected] = cardStates[secondSelected] = -1; // If not opposite card, and not same card, face down
            }
            secondSelected = -1;
            firstSelected = -1;
            pairChecked = true;
        }

        // The move and record lines are drawn only while the mouse is over the applet. mouseExit
        // sets mouseX and mouseY to -1.
        if (mouseX > -1 && mouseY > -1) {
            offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));
            String tmpMovesText = movesText + " " + moveCount;
            offscreenGraphics.setColor(Color.blue);
            int xloc = xOfs + gridX + 5;
            int yloc = yOfs + gridY + 24;
            // Each label is drawn four times, offset by one pixel, in the outline color. It is
            // then drawn once in the center color, giving outlined text.
            offscreenGraphics.drawString(tmpMovesText, xloc, yloc - 13);
            offscreenGraphics.drawString(tmpMovesText, xloc, yloc - 11);
            offscreenGraphics.drawString(tmpMovesText, xloc - 1, yloc - 12);
            offscreenGraphics.drawString(tmpMovesText, xloc + 1, yloc - 12);
            offscreenGraphics.setColor(Color.white);
            offscreenGraphics.drawString(tmpMovesText, xloc, yloc - 12);

            if (recordText.length() > 0) {
                String record = recordText + " " + bestMoves;
                if (bestMoves >= 999) {
                    record = "";
                }
                offscreenGraphics.setColor(Color.red);
                offscreenGraphics.drawString(record, xloc, yloc - 1);
                offscreenGraphics.drawString(record, xloc, yloc + 1);
                offscreenGraphics.drawString(record, xloc - 1, yloc);
                offscreenGraphics.drawString(record, xloc + 1, yloc);
                offscreenGraphics.setColor(Color.white);
                offscreenGraphics.drawString(record, xloc, yloc);
            }
        }

        // This is checked on every paint while a game runs, so the game is lost on the first frame
        // where moveCount is above maxMoves, and only once.
        if (startTime > 0 && moveCount > maxMoves) {
            startTime = 0;
            gameState = 2;
        }
        // Draw the buttons
        offscreenGraphics.setColor(buttonForeground);
        offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));
        for (int i = 0; i < (1 + showButton); i++) {
            offscreenGraphics.setColor(buttonBackground);
            offscreenGraphics.fillRoundRect(xOfs + buttonRects[i].x, yOfs + buttonRects[i].y, buttonRects[i].width,
                    buttonRects[i].height, 10, 10);
            if (i == hoverButton) {
                offscreenGraphics.setColor(Color.red);
            } else {
                offscreenGraphics.setColor(buttonForeground);
            }
            offscreenGraphics.drawRoundRect(xOfs + buttonRects[i].x, yOfs + buttonRects[i].y, buttonRects[i].width,
                    buttonRects[i].height, 10, 10);
            // Figure out text centering
            offscreenGraphics.drawString(buttonLabels[i], xOfs + buttonRects[i].x + ((buttonRects[i].width
                    - offscreenGraphics.getFontMetrics().stringWidth(buttonLabels[i])) / 2),
                    yOfs + buttonRects[i].y + (buttonRects[i].height / 2) + 5);
        }
        offscreenGraphics.setColor(panelForeground);
        offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 12));
        offscreenGraphics.drawString(timerText, xOfs + timerX, yOfs + timerY);

        //
        // Game logic here...
        //
        if (gameState == 0 && moveCount > 0) {
            boolean removed = true;
            for (int i = 0; i < numCells; i++) {
                if (cardStates[i] != 0) {
                    removed = false;
                    break;
                }
            }
            if (removed) {
                winClip.play();
                startTime = 0;
                gameState = 1;
            }
        }

        // won or lost game. Reveal cards.
        if (gameState > 0) {
            startTime = 0;
            if (gameState == 1) {
                // bestMoves only improves on a win. Its start value of 999 means no record yet and
                // hides the record text.
                if (moveCount < bestMoves) {
                    bestMoves = moveCount;
                }
            }
            offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 20));
            String msgstr = winText;
            if (gameState == 2) {
                msgstr = loseText;
            }
            int centerOffset = (width - offscreenGraphics.getFontMetrics().stringWidth(msgstr)) / 2;
            int ypos = height / 2;
            offscreenGraphics.setColor(Color.red);
            offscreenGraphics.drawString(msgstr, centerOffset, ypos - 1);
            offscreenGraphics.drawString(msgstr, centerOffset, ypos + 1);
            offscreenGraphics.drawString(msgstr, centerOffset - 1, ypos);
            offscreenGraphics.drawString(msgstr, centerOffset + 1, ypos);
            offscreenGraphics.setColor(Color.white);
            offscreenGraphics.drawString(msgstr, centerOffset, ypos);
            for (int i = 0; i < numCells; i++) {
                cardStates[i] = 1;
            }
        }

        // Draw panel border
        offscreenGraphics.setColor(panelBackground);
        offscreenGraphics.draw3DRect(xOfs, yOfs, width - 1, height - 1, true);
        offscreenGraphics.draw3DRect(xOfs + 1, yOfs + 1, width - 3, height - 3, true);
        if (!registered && mouseInside) {
            offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));
            String creditStr = "GoodPair (C) gamestudio.example 2006";
            int xloc = (xOfs + width) - offscreenGraphics.getFontMetrics().stringWidth(creditStr) - 4;
            int yloc = (yOfs + height) - 5;
            offscreenGraphics.setColor(Color.blue);
            offscreenGraphics.drawString(creditStr, xloc, yloc - 1);
            offscreenGraphics.drawString(creditStr, xloc, yloc + 1);
            offscreenGraphics.drawString(creditStr, xloc - 1, yloc);
            offscreenGraphics.drawString(creditStr, xloc + 1, yloc);
            offscreenGraphics.setColor(Color.cyan);
            offscreenGraphics.drawString(creditStr, xloc, yloc);
        }
        g.drawImage(offscreenImage, 0, 0, this);
    }

    public final synchronized boolean mouseDown(Event evt, int x, int y) {
        // While the notice is showing, a click opens the page and does nothing else.
        if (nagCountdown > 0) {
            try {
                URL url = new URL(getDocumentBase(), "http://www.gamestudio.example/cgi-bin/unregistered.cgi?p=GoodPair");
                getAppletContext().showDocument(url, "_blank");
            } catch (Exception e) {
                e.printStackTrace();
            }
            nagShown = true;
            return true;
        }
        int numCells = rows * cols;
        for (int i = 0; i < numCells; i++) {
            int col = i % cols;
            int row = i / cols;
            int ix = gridX + (col * cellWidth) + (col * cellSpace);
            int iy = gridY + (row * cellHeight) + (row * cellSpace);

            if (x >= ix && x < (ix + cellWidth) && // See if mouse clicked within one of the cells
                    y >= iy && y < (iy + cellHeight)) {
                clickClip.play();
                // A move is counted on the first card of a pair only, so moveCount is the number
                // of pair attempts. Clicks on face-up or removed cards change nothing.
                if (firstSelected == -1 && cardStates[i] == -1) { // Here if no first selected, and current card face down
                    cardStates[i] = 1; // Set card to facing up
                    firstSelected = i;
                    moveCount++;
                } else if (i != firstSelected && firstSelected > -1 && secondSelected == -1 && cardStates[i] == -1) {
                    cardStates[i] = 1; // Set card to facing up
                    secondSelected = i; // Now two cards have been selected, check to see if matched
                }
                break;
            }
        }

        // The buttons act on hoverButton, which mouseMove sets, not on the click position. A click
        // without an earlier move over a button does not trigger them.
        if (hoverButton == 0) {
            hoverButton = -1;
            fillStates(-1); // All cards are faced down
            firstSelected = -1;
            secondSelected = -1;

            moveCount = 0; // Start a new game, reset moves, pick cards again
            gameState = 0; // Mode, and shuffle
            shuffleCards();
            // A non-zero startTime means the timer is running. New starts it, and Solve, a win or
            // a loss sets it back to 0.
            startTime = System.currentTimeMillis();

        } else if (hoverButton == 1) { // Solve game -- stop the timer and show all cards
            hoverButton = -1;
            // Solve turns all cards face up with gameState 0 and moveCount 0. The win check needs
            // moveCount above 0 and removed cards, so it never fires in this state.
            startTime = 0;
            fillStates(1); // all cards face up
            firstSelected = -1;
            secondSelected = -1;
            moveCount = 0;
            gameState = 0;
        }
        repaint();
        return true;
    }

    private String encodeWithKey(String in, String key) {
        int kStrIdx = 0;
        int tmpChar = 0, x = 0;
        int numChars = 0;
        String encoded = "";
        int keyLen = key.length();
        String inNoCase = in.toUpperCase(); // Key can be case insensitive, make sure input is also
        key = key.toUpperCase();

        // Each key character gives a base-36 shift: 0-9 map to 0-9 and A-Z map to 10-35. Each
        // input character is replaced by the digit j where (j + shift) mod 36 equals it. The key
        // is used cyclically, one character per input character.
        for (int i = 0; i < inNoCase.length();) {
            // Get the next key character
            tmpChar = key.charAt(kStrIdx);
            // A key character outside 0-9 and A-Z keeps the previous shift.
            if (tmpChar >= '0' && tmpChar <= '9') {
                x = tmpChar - '0'; // Key contains 0 to 9
            } else if (tmpChar >= 'A' && tmpChar <= 'Z') {
                x = tmpChar - 'A' + 10; // Key contains A to Z, adjusted to 10-35
            }
            // Find the offset from the key character to the input character
            tmpChar = inNoCase.charAt(i);
            int y = 0;
            char z = 0;
            for (int j = 0; j < 36; j++) {
                z = (char) (((y = (j + x) % 36) < 10) ? ('0' + y) : ('A' + y - 10));
                if (tmpChar == z) {
                    if (j < 10) {
                        encoded += "" + j;
                    } else {
                        encoded += (char) ('A' + j - 10);
                    }
                    kStrIdx = (kStrIdx + 1) % keyLen;
                    i++;
                    break;
                }
            }
        }
        return encoded;
    }

    /**
     * This sums the base-36 values of the last totChars letters and digits of str, reading from
     * the end. Other characters are skipped and not counted.
     */
    private int sumCharValues(String str, int totChars) {
        int runTotal = 0;
        int outputIdx = 0;
        for (int i = (str.length() - 1); i >= 0; i--) {
            if (str.charAt(i) >= 'A' && str.charAt(i) <= 'Z') {
                runTotal += (str.charAt(i) - 'A' + 10);
                outputIdx++;
            } else if (str.charAt(i) >= '0' && str.charAt(i) <= '9') {
                runTotal += (str.charAt(i) - '0');
                outputIdx++;
            }
            if (outputIdx >= totChars) {
                break;
            }
        }
        return runTotal;
    }

    private void checkRegistration() {
        String cpnCode = "";
        String regCode = getParameter("regcode").trim();
        String hostName = getDocumentBase().getHost().toUpperCase();
        // cpnCode is empty, so this branch never passes.
        if (cpnCode.length() > 5 && cpnCode.compareTo(regCode) == 0) {
            registered = true;
        } else if (sumCharValues(hostName, 12) == 230) {
            registered = true;
        } else if (regCode.length() == 20) {
            regCode = encodeWithKey(regCode, "GoodPair");
            int tmp = 0;
            // The decoded 20-character code is split into fixed numeric fields at positions 0-2,
            // 2-5, 5-7, 7-10, 10-16 and 16-20. Each field must parse as decimal digits.
            int numChars = new Integer(regCode.substring(0, 2)).intValue();
            int num2 = new Integer(regCode.substring(2, 5)).intValue();
            int num3 = new Integer(regCode.substring(5, 7)).intValue();
            int key = new Integer(regCode.substring(7, 10)).intValue();
            int num4 = new Integer(regCode.substring(10, 16)).intValue();
            int check = new Integer(regCode.substring(16, 20)).intValue();
            if (hostName.length() > 0) {
                tmp = sumCharValues(hostName, numChars);
            } else {
                check = 4444;
            }
            if (928 == key && check == ((key * tmp + 4444) % 10000)) {
                    registered = true;
            }
        }
        System.out.println("proginfo: " + hostName + " " + regCode);
    }

    public final boolean mouseEnter(Event evt, int x, int y) {
        mouseInside = true;
        if (registered) {
            showStatus("");
        } else {
            showStatus("GoodPair (C) gamestudio.example 2006");
        }
        repaint();
        return true;
    }

    public final boolean mouseExit(Event evt, int x, int y) {
        mouseInside = false;
        if (!registered) {
            showStatus("GoodPair (C) gamestudio.example 2006");
        } else {
            showStatus("");
        }
        repaint();
        mouseX = mouseY = -1;
        hoverButton = -1;
        return true;
    }

    /**
     * Only the first 1 + showButton buttons are tested, so a hidden Solve button cannot be hovered
     * or triggered.
     */
    public final boolean mouseMove(Event evt, int x, int y) {
        mouseX = x;
        mouseY = y;
        hoverButton = -1;
        for (int i = 0; i < (1 + showButton); i++) {
            if (buttonRects[i].inside(x, y)) {
                hoverButton = i;
                break;
            }
        }
        mouseInside = true;
        repaint();
        return true;
    }

    /**
     * This polls the tracker every 20 ms and starts loading with checkID(i, true). checkID also
     * reports done for an image that failed to load, so the loop ends then too.
     */
    private void waitForImage(int i) {
        while (!mediaTracker.checkID(i, true)) {
            try {
                Thread.sleep(20);
            } catch (Exception e) {
            }
        }
    }
}
