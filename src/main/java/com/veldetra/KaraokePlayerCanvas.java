/*
 * Runs a karaoke screen: a game canvas whose own thread loops about every 100 ms, plays one
 * selected song as MIDI and highlights its lyrics word by word against wall-clock time. showNotify
 * starts the loop thread, and startPlayback resets the layout and points currentSongIndex at the
 * first selected song. Each pass of run draws the wait screen if asked, steps the background
 * slide, loads a song through loadAndPlay when needsLoad is set, moves the highlight and the
 * countdown clock, handles keys, then calls drawScreen. drawScreen repaints only the regions whose
 * dirty flags are set. setLyricWindow fills the word ranges of the two lyric lines, which take
 * turns holding the current word. Key presses, pointerPressed and playerUpdate all change the same
 * fields that the loop reads.
 */
package com.veldetra;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class KaraokePlayerCanvas extends GameCanvas implements Runnable, PlayerListener
{
    /**
     * True while the lyric clock should advance. loadAndPlay sets it after a successful start,
     * pause and stopPlayer clear it, and drawControl reads it to choose the play or pause icon.
     */
    public boolean playing;
    /**
     * Tells drawScreen to redraw the play/pause button once; drawScreen clears it after drawing.
     */
    public boolean controlChanged;
    /**
     * Ranges from 0 to 100 in steps of 5 and is passed straight to VolumeControl.setLevel.
     */
    public int volume;
    /**
     * Checked near the top of each loop pass; loadAndPlay runs on the loop thread when it is set.
     */
    private boolean needsLoad;
    private boolean needsIntro;
    /**
     * Makes the next drawScreen repaint everything, including the full song text, before the
     * partial updates.
     */
    private boolean needsRedraw;
    private boolean running;
    /**
     * Each of these four flags marks one screen region to repaint and is cleared by drawScreen
     * once it has painted that region.
     */
    private boolean topLineDirty;
    private boolean bottomLineDirty;
    private boolean highlightDirty;
    private boolean timeDirty;
    /**
     * Set when the next word is at least 8 seconds away, and cleared when both lines are rebuilt 5
     * seconds before that word.
     */
    private boolean lyricsHidden;
    private boolean showHideHint;
    /**
     * Tells which of the two lines holds currentWord, and so at which y the highlight is drawn.
     */
    private boolean lineOnTop;
    /**
     * Enables the 3-2-1 digits before the next word. drawScreen clears it after it shows the final
     * 0 step.
     */
    private boolean countdownActive;

    private KaraokeMain midlet;
    private LyricData lyrics;
    private BitmapFont textPainter;
    private Font lyricFont;
    private Font smallFont;
    private Image logoImage;
    private Display display;
    private int screenWidth;
    private int screenHeight;
    private int controlsTop;
    private int buttonWidth;
    private Thread playThread;
    private Player player;
    private VolumeControl volumeControl;
    /**
     * Index into midlet.ListSongName of the song being loaded or played.
     */
    private int currentSongIndex;
    /**
     * Set to 10 by a volume key. drawScreen draws the bar only while the value is 10 and lowers it
     * by one each frame, so the bar stays up about ten frames. While it is non-zero the background
     * slide is paused.
     */
    private int volumeFeedbackTimer;
    private Sprite background;
    /**
     * Counts loop passes without a slide. It stays at 0 during a slide, and that is what makes
     * drawScreen repaint the background each frame while the slide runs.
     */
    private int idleCounter;
    /**
     * -1 means no slide. Values 0 to 3 mean a slide in from the top, right, left or bottom.
     */
    private int slideDirection;
    /**
     * Starts at 0 and is reset to 0 after each increment, so the slide moves one step on every
     * pass.
     */
    private int slideDelay;
    /**
     * Inclusive word index ranges of the top line (lyricStartWord..lyricEndWord) and the bottom
     * line (nextStartWord..nextEndWord); -1 marks an empty line.
     */
    private int lyricStartWord;
    private int lyricEndWord;
    private int nextStartWord;
    private int nextEndWord;
    /**
     * highlightX1 and highlightX2 are the left x of the top and bottom lines, and highlightX is
     * the x of the current word, measured at 8 pixels per character.
     */
    private int highlightX1;
    private int highlightX2;
    private int highlightX;
    /**
     * Index of the last word whose start time has passed; -1 before the first word.
     */
    private int currentWord;
    private int topLineY;
    private int bottomLineY;
    /**
     * -1 means idle, 3 to 1 are digits waiting to be drawn, 4 means a digit was just drawn, and 0
     * means erase the digit and end the countdown.
     */
    private int countdown;
    /**
     * Wall-clock time that matches media time zero. Lyric times are compared with nowTime minus
     * this value, held in elapsedMs.
     */
    private long startTime;
    private long nowTime;
    private long elapsedMs;
    /**
     * Value of elapsedMs at the last one-second tick of the countdown clock.
     */
    private long lastSecondMs;
    /**
     * Remaining play time as total seconds and as minutes plus seconds. Each tick lowers
     * totalSeconds and remainingSeconds by one and borrows from totalMinutes when the seconds pass
     * zero.
     */
    private int totalSeconds;
    private int totalMinutes;
    private int remainingSeconds;
    private Sprite controlSprite;
    private Sprite exitSprite;
    /**
     * Highlighted control from 0 to 5, where 5 is exit. previousControl is the last one drawn
     * highlighted, so drawScreen can turn it off.
     */
    private int selectedControl;
    private int previousControl;

    /**
     * Loads the fonts and images and works out the layout from image sizes. If an image is
     * missing, loadImage returns null, the next getWidth throws, and the catch leaves the
     * remaining images and sprites unset.
     */
    public KaraokePlayerCanvas(KaraokeMain midletRef)
    {
        // false keeps the normal key events flowing, so they are not suppressed in favour of
        // getKeyStates alone.
        super(false);
        playThread = null;
        player = null;
        volume = 100;
        running = false;
        idleCounter = 0;
        slideDirection = 0;
        slideDelay = 0;
        lyricsHidden = false;
        showHideHint = false;
        countdownActive = false;
        countdown = -1;
        selectedControl = 0;
        previousControl = -1;
        startTime = 0L;
        nowTime = 0L;
        volumeFeedbackTimer = 0;
        try
        {
            lyricFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
            smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
            needsIntro = false;
            needsRedraw = false;
            playing = false;
            needsLoad = false;
            currentSongIndex = 0;
            timeDirty = true;
            display = Display.getDisplay(midletRef);
            textPainter = new BitmapFont();
            textPainter.scaleX = 1;
            textPainter.scaleY = 1;
            textPainter.spacing = 0;
            midlet = midletRef;
            lyrics = new LyricData();
            screenHeight = Config.screenHeight;
            screenWidth = Config.screenWidth;
            Image buttonsImage = loadImage("/imgs/Control.png");
            // The control strip is 7 columns by 2 rows, so frames 0 to 6 form the normal row and 7
            // to 13 the pressed row. For example, a 210-pixel-wide strip gives 30-pixel buttons.
            buttonWidth = buttonsImage.getWidth() / 7;
            controlSprite = new Sprite(buttonsImage, buttonWidth, buttonsImage.getHeight() / 2);

            Image exitButtonImage = loadImage("/imgs/Control_Exit.png");
            // The exit image holds two frames side by side, normal and pressed.
            exitSprite = new Sprite(exitButtonImage, exitButtonImage.getWidth() / 2, exitButtonImage.getHeight());
            // The controls row is the height of the exit image, measured up from the bottom of the
            // screen.
            controlsTop = screenHeight - exitButtonImage.getHeight();

            Image bgImage = loadImage("/imgs/BG.png");
            // Each background frame is screenWidth wide, so nextFrame steps to the next picture in
            // BG.png.
            background = new Sprite(bgImage, screenWidth, bgImage.getHeight());
            background.setFrame(0);

            logoImage = loadImage("/imgs/logo.png");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Needs at least one selected song. If none is selected it shows an alert and changes nothing.
     * Otherwise it picks the first selected song and resets the lyric, highlight and layout state
     * so the loop loads it.
     */
    public final void startPlayback()
    {
        int selectedCount = 0;
        for (int i = 0; i < midlet.ListSongName.length; i++)
        {
            if (midlet.ListSongName[i].selected)
            {
                selectedCount++;
            }
        }
        if (selectedCount == 0)
        {
            midlet.showAlert("DS bai hat", "Xin chon bai hat truoc khi play");
        }
        else
        {
            currentSongIndex = 0;
            // Stops because the count above found at least one selected entry.
            while (!midlet.ListSongName[currentSongIndex].selected)
            {
                currentSongIndex++;
            }
            // The loop handles needsIntro before needsLoad, so the wait screen is flushed before
            // the load blocks.
            needsLoad = true;
            needsIntro = true;
            selectedControl = 0;
            previousControl = 0;
            controlChanged = false;
            playing = false;
            needsRedraw = true;
            // The two lyric rows sit 16 pixels apart just above the controls. With controlsTop 300
            // and menuItemHeight 32, they are at y 269 and 285.
            topLineY = controlsTop - Config.menuItemHeight + 1;
            bottomLineY = controlsTop - Config.menuItemHeight + 17;
            lyricStartWord = -1;
            lyricEndWord = -1;
            nextStartWord = -1;
            nextEndWord = -1;
            currentWord = -1;
            highlightX = -1;
            elapsedMs = 0L;
            highlightX1 = 0;
            highlightX2 = 0;
            highlightDirty = false;
            bottomLineDirty = false;
            topLineDirty = false;
            lyricsHidden = false;
            // No slide is in progress and the idle count starts over.
            slideDirection = -1;
            idleCounter = 0;
        }
    }

    public final void paint(Graphics g)
    {
        // The GameCanvas paint copies the off-screen buffer that run draws into and flushes.
        super.paint(g);
    }

    /**
     * Each pass runs in order: wait screen, background slide, song load, lyric timing, keys,
     * waiting for key release, drawing, then a 100 ms sleep. The loop ends when exit sets running
     * to false.
     */
    public final void run()
    {
        // Graphics of the GameCanvas off-screen buffer; nothing reaches the display until
        // flushGraphics.
        Graphics g = getGraphics();
        while (running)
        {
            if (needsIntro) //show wait message with logo
            {
                g.setColor(0x393939);
                g.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
                g.setColor(0xFFFFFF);
                g.setFont(smallFont);
                String text = "Xin doi 1 lat";
                // Centred at 8 pixels per character. A 13-character text is 104 pixels wide, so on
                // a 176-pixel screen it starts at x 36.
                textPainter.drawText(g, (screenWidth - (text.length() << 3)) / 2, 80, text);
                g.drawImage(logoImage, (screenWidth - logoImage.getWidth()) / 2, 35, Graphics.TOP | Graphics.LEFT);
                needsIntro = false;
                flushGraphics();
            }
            // The background moves only while no volume bar is shown.
            if (volumeFeedbackTimer == 0)
            {
                if (slideDirection != -1)
                {
                    slideDelay++;
                    if (slideDelay > 0)
                    {
                        slideDelay = 0;
                        switch (slideDirection)
                        {
                            // From above: y rises by 6 toward 0 and snaps to 0 within the last
                            // step. From a start of -120 it takes 20 passes, and the slide then
                            // ends.
                            case 0:
                                if (background.getY() > -6)
                                {
                                    background.setPosition(0, 0);
                                } else
                                {
                                    background.setPosition(0, background.getY() + 6);
                                }
                                if (background.getY() == 0)
                                {
                                    slideDirection = -1;
                                }
                                break;

                            // From the right: x drops by 6 toward 0 and snaps to 0 when less than
                            // 6 remains.
                            case 1:
                                if (background.getX() < 6)
                                {
                                    background.setPosition(0, 0);
                                } else
                                {
                                    background.setPosition(background.getX() - 6, 0);
                                }
                                if (background.getX() == 0)
                                {
                                    slideDirection = -1;
                                }
                                break;

                            // From the left: x grows by 6 toward 0.
                            case 2:
                                if (background.getX() > -6)
                                {
                                    background.setPosition(0, 0);
                                } else
                                {
                                    background.setPosition(background.getX() + 6, 0);
                                }
                                if (background.getX() == 0)
                                {
                                    slideDirection = -1;
                                }
                                break;

                            // From below: y drops by 6 toward 0.
                            case 3:
                                if (background.getY() < 6)
                                {
                                    background.setPosition(0, 0);
                                } else
                                {
                                    background.setPosition(0, background.getY() - 6);
                                }
                                if (background.getY() == 0)
                                {
                                    slideDirection = -1;
                                }
                                break;
                        }
                    }
                } 
                else //if not sliding, randomly slide from one of 4 directions
                {
                    // After more than 100 idle passes of at least 100 ms each, roughly 10 seconds,
                    // a new slide begins.
                    idleCounter++;
                    if (idleCounter > 100)
                    {
                        idleCounter = 0;
                        // nextInt() % 4 gives -3 to 3, and the sign flip maps that to 0 to 3. The
                        // seed is elapsedMs, so while no song advances the clock the same
                        // direction comes up each time.
                        slideDirection = (new Random(elapsedMs)).nextInt() % 4;
                        if (slideDirection < 0)
                        {
                            slideDirection = -slideDirection;
                        }
                        // Sprite.nextFrame wraps from the last frame back to frame 0.
                        background.nextFrame();
                        slideDelay = 0;
                        // Starts the new frame just off screen on the side it slides in from.
                        switch (slideDirection)
                        {
                            case 0:
                                background.setPosition(0, -background.getHeight());
                                break;

                            case 1:
                                background.setPosition(background.getWidth(), 0);
                                break;

                            case 2:
                                background.setPosition(-background.getWidth(), 0);
                                break;

                            case 3:
                                background.setPosition(0, background.getHeight());
                                break;
                        }
                    }
                }
            }
            // Cleared before the load, so a failed load is not retried on every pass.
            if (needsLoad)
            {
                needsLoad = false;
                loadAndPlay();
            }
            if (playing)
            {
                try
                {
                    // Timing advances only while the player is started. A paused song keeps its
                    // elapsedMs until resume shifts startTime.
                    if (player.getState() == Player.STARTED)
                    {
                        nowTime = System.currentTimeMillis();
                        elapsedMs = nowTime - startTime;
                        // Only while a next word exists. lyricTimes are in milliseconds from song
                        // start, the same scale as elapsedMs.
                        if (currentWord < lyrics.wordCount - 1)
                        {
                            long diff = lyrics.lyricTimes[currentWord + 1] - elapsedMs;
                            if (diff <= 0L) 
                            { 
                                // The highlight moves right by the width of the word just
                                // finished, at 8 pixels per character. After a 3-character word at
                                // x 40, the next word starts at x 64. The first word starts at
                                // highlightX1.
                                if (highlightX != -1)
                                {
                                    highlightX += lyrics.lyricWords[currentWord].length() << 3;
                                } 
                                else
                                {
                                    highlightX = highlightX1;
                                }
                                currentWord++;
                                if (currentWord < lyrics.wordCount)
                                {
                                    // When the top line is used up, the highlight moves to the
                                    // bottom line and the top line is refilled with the words
                                    // after the bottom line, so the two rows leapfrog.
                                    if (lineOnTop && currentWord > lyricEndWord)
                                    {
                                        lineOnTop = false;
                                        highlightX = highlightX2;
                                        setLyricWindow(nextEndWord + 1, true, false);
                                        topLineDirty = true;
                                    }
                                    // The mirror case: the bottom line is used up, so the
                                    // highlight goes back to the top line and the bottom line is
                                    // refilled after it.
                                    if (!lineOnTop && currentWord > nextEndWord)
                                    {
                                        lineOnTop = true;
                                        highlightX = highlightX1;
                                        setLyricWindow(lyricEndWord + 1, false, false);
                                        bottomLineDirty = true;
                                    }
                                    highlightDirty = true;
                                }
                                // The word has started, so countdown 0 makes drawScreen erase the
                                // digit and end the countdown.
                                if (countdownActive)
                                {
                                    countdown = 0;
                                }
                            } 
                            else
                            {
                                if (countdownActive)
                                {
                                    // 5 seconds before the word after a hidden gap, both lines are
                                    // laid out again from that word. The top line reserves room
                                    // for the countdown digit through the fromZero flag.
                                    if (diff <= 5000L && lyricsHidden)
                                    {
                                        setLyricWindow(currentWord + 1, true, true);
                                        setLyricWindow(lyricEndWord + 1, false, false);
                                        topLineDirty = true;
                                        bottomLineDirty = true;
                                        lineOnTop = true;
                                        highlightX = -1;
                                        lyricsHidden = false;
                                    }
                                    else if (diff <= 3000L) 
                                    {
                                        if (diff > 2000L)
                                        {
                                            if (countdown == -1)
                                            {
                                                countdown = 3;
                                            }
                                        } 
                                        else if (diff > 1000L)
                                        {
                                            if (countdown == 4)
                                            {
                                                countdown = 2;
                                            }
                                        } 
                                        else if (countdown == 4)
                                        {
                                            countdown = 1;
                                        }
                                    }
                                } 
                                else
                                {
                                    // A gap of 8 seconds or more hides the lines behind the hint
                                    // text and arms the countdown for the next word.
                                    if (diff >= 8000L)
                                    {
                                        lyricsHidden = true;
                                        showHideHint = true;
                                        countdownActive = true;
                                    }
                                }
                            }
                        }
                        // One tick per full second. lastSecondMs moves by exactly 1000, so ticks
                        // do not drift, and after a long pass the clock catches up one second per
                        // pass. From 3:00, seconds go 0, -1, 59 and minutes go 3 to 2, giving
                        // 2:59.
                        int sinceLastSecond = (int) (elapsedMs - lastSecondMs);
                        if (sinceLastSecond >= 1000)
                        {
                            totalSeconds--;
                            remainingSeconds--;
                            if (remainingSeconds < 0)
                            {
                                remainingSeconds = 59;
                                totalMinutes--;
                            }
                            lastSecondMs += 1000L;
                            timeDirty = true;
                        }
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            // Left and right wrap the selection across the six controls, 0 to 5.
            int keyStates = getKeyStates();
            if ((keyStates & LEFT_PRESSED) != 0)
            {
                if (selectedControl > 0)
                {
                    selectedControl--;
                } else
                {
                    selectedControl = 5;
                }
            }
            if ((keyStates & RIGHT_PRESSED) != 0)
            {
                if (selectedControl < 5)
                {
                    selectedControl++;
                } else
                {
                    selectedControl = 0;
                }
            }
            // Raises the volume by 5 up to 100; at the cap the level is not sent again. Setting
            // the timer to 10 shows the bar on the next draw.
            if ((keyStates & UP_PRESSED) != 0)
            {
                volume += 5;
                if (volume > 100)
                {
                    volume = 100;
                } else
                {
                    volumeControl.setLevel(volume);
                }
                volumeFeedbackTimer = 10;
            }
            // Lowers the volume by 5 down to 0, by the same scheme.
            if ((keyStates & DOWN_PRESSED) != 0)
            {
                volume -= 5;
                if (volume < 0)
                {
                    volume = 0;
                } else
                {
                    volumeControl.setLevel(volume);
                }
                volumeFeedbackTimer = 10;
            }
            // Acts on the highlighted control, with the same actions as a tap in pointerPressed.
            if ((keyStates & FIRE_PRESSED) != 0)
            {               
                switch (selectedControl)
                {
                    case 0: //play/pause
                        // No player after a song that could not load.
                        if (player == null)
                        {
                            break;
                        }
                        try
                        {
                            if (player.getState() == Player.STARTED)
                            {
                                playing = false;
                                player.stop();                                
                            } 
                            else
                            {
                                player.start();
                                // The lyrics and clock go on from where they were paused.
                                startTime = System.currentTimeMillis() - elapsedMs;
                                playing = true;
                            }
                            // drawScreen then redraws button 0, which drawControl picks by the new
                            // playing value.
                            controlChanged = true;
                        }
                        catch (MediaException me)
                        {
                            me.printStackTrace();
                        }
                        break;

                    // Works only while the song is playing. It rewinds to 0, resets the clock to
                    // the full duration and the lines to word 0, and leaves the player stopped.
                    // Play/pause then resumes with startTime set so elapsedMs counts from 0.
                    case 1: //reload                        
                        if (player != null)
                        {
                            try
                            {
                                if (player.getState() == Player.STARTED)
                                {
                                    playing = false;
                                    player.stop();
                                    //reset thong tin thoi gian
                                    player.setMediaTime(0L);
                                    // getDuration is in microseconds. 185,000,000 gives 185
                                    // seconds, which splits into 5 seconds and 3 minutes, shown as
                                    // 3:05.
                                    totalSeconds = (int) (player.getDuration() / 1000000L);
                                    remainingSeconds = totalSeconds % 60;
                                    totalMinutes = (totalSeconds - remainingSeconds) / 60;
                                    lastSecondMs = 0L;
                                    elapsedMs = 0L;
                                    timeDirty = true;
                                    //reset thong tin ve vi tri
                                    setLyricWindow(0, true, true);
                                    setLyricWindow(lyricEndWord + 1, false, false);
                                    lineOnTop = true;
                                    bottomLineDirty = true;
                                    topLineDirty = true;
                                    currentWord = -1;
                                    highlightX = -1;
                                    controlChanged = true;
                                    countdownActive = true;
                                }
                            }
                            catch (MediaException me)
                            {
                            }
                        }
                        break;

                    case 2: //next song
                        // stopPlayer releases the current player before the next selected song is
                        // loaded from the index after the current one.
                        stopPlayer();
                        playNextSong();
                        break;

                    case 3: //prev song
                        stopPlayer();
                        playPreviousSong();
                        break;

                    case 5: //exit
                        stopPlayer();
                        // With running false, this pass skips drawing and the loop ends.
                        // playThread null lets the next showNotify start a fresh thread and
                        // reload.
                        running = false;
                        playThread = null;
                        // The release must reach this canvas, not the menu.
                        for (keyStates = 1; keyStates != 0; keyStates = getKeyStates())
                        {
                        }
                        midlet.setActiveMenu();
                        break;
                }
            }
            //wait until all keys are released
            for (keyStates = 1; keyStates != 0; keyStates = getKeyStates())
            {
            }
            // Skipped after exit so the finished loop does not draw over the menu.
            if (running)
            {
                drawScreen(getGraphics());
            }
            try
            {
                // Paces the loop. The idle count, slide steps and volume timer all count these
                // roughly 100 ms passes.
                Thread.sleep(100L);
            } catch (Exception ie)
            {
            }
        }
    }

    /**
     * Paints in layers onto the off-screen buffer: a full repaint when needsRedraw is set, then
     * background refresh, volume bar, clock, hide hint, both lyric lines, highlight, countdown
     * digit and controls, with one flush at the end.
     */
    private void drawScreen(Graphics g)
    {
        if (needsRedraw)
        {
            //draw controls
            for (int i = 0; i < 6; i++)
            {
                // All six controls are drawn plain and then the selected one highlighted, before
                // the background and song text are painted.
                drawControl(g, i, false);
            }
            drawControl(g, selectedControl, true);

            background.setPosition(0, 0);
            background.paint(g);
            needsRedraw = false;
            g.drawImage(logoImage, screenWidth - 5, 5, Graphics.TOP | Graphics.RIGHT);
            //draw the song text word-wrapped, a "\" word forces a line break
            int lineY = 25;
            int lineIndex = 0;
            // There is one more word than spaces, so two spaces in a row give an empty word.
            int wordCount = 1;
            for (short pos = 0; pos < this.lyrics.text.length(); ++pos)
            {
                if (this.lyrics.text.charAt(pos) == 32)
                {
                    ++wordCount;
                }
            }
            String[] words = new String[wordCount];
            int wordIndex = 0;
            words[0] = new String("");
            for (short pos = 0; pos < this.lyrics.text.length(); ++pos)
            {
                if (this.lyrics.text.charAt(pos) == 32)
                {
                    ++wordIndex;
                    if (wordIndex < words.length)
                    {
                        words[wordIndex] = new String("");
                    }
                } else
                {
                    words[wordIndex] = new StringBuffer().append(words[wordIndex]).append(this.lyrics.text.charAt(pos)).toString();
                }
            }
            String lineText = new String("");
            g.setFont(this.lyricFont);
            for (short index = 0; index < words.length; ++index)
            {
                if (words[index].equals("\\"))
                {
                    // The first line sits at y 28. Each later line adds the font height plus 3.
                    lineY += (lineIndex > 0 ? this.lyricFont.getHeight() : 0) + 3;
                    g.setColor(0);
                    g.drawString(lineText, this.screenWidth / 2 + 2, lineY + 1, Graphics.TOP | Graphics.HCENTER);
                    g.setColor(0xFFFF00);
                    g.drawString(lineText, this.screenWidth / 2, lineY, Graphics.TOP | Graphics.HCENTER);
                    lineText = "";
                    ++lineIndex;
                } else
                {
                    lineText = new StringBuffer().append(lineText).append(words[index]).append(" ").toString();
                    // The width check adds the next word with no space after it. On a 176-pixel
                    // screen the limit is 166 pixels.
                    if (index < words.length - 1 && this.lyricFont.stringWidth(new StringBuffer().append(lineText).append("").append(words[index + 1]).toString()) > this.screenWidth - 10)
                    {
                        lineY += (lineIndex > 0 ? this.lyricFont.getHeight() : 0) + 3;
                        g.setColor(0);
                        g.drawString(lineText, this.screenWidth / 2 + 2, lineY + 1, Graphics.TOP | Graphics.HCENTER);
                        g.setColor(0xFFFF00);
                        g.drawString(lineText, this.screenWidth / 2, lineY, Graphics.TOP | Graphics.HCENTER);
                        lineText = "";
                        ++lineIndex;
                    }
                }
            }
            // lineText is reset only to the literal "", which is interned, so this reference test
            // is false after a line was just drawn. It is true only when words are left over.
            if (lineText != "")
            {
                lineY += (lineIndex > 0 ? this.lyricFont.getHeight() : 0) + 3;
                g.setColor(0);
                g.drawString(lineText, this.screenWidth / 2 + 2, lineY + 1, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0xFFFF00);
                g.drawString(lineText, this.screenWidth / 2, lineY, Graphics.TOP | Graphics.HCENTER);
            }
            g.setFont(smallFont);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        //repaint bg while the idle counter is reset and no volume bar is shown
        if (volumeFeedbackTimer == 0 && idleCounter == 0)
        {
            //erase area to prevent bg sliding up overlaping in the top
            if (slideDirection != 3)
            {
                background.paint(g);
            } else
            {
                // Clipping to the background's height keeps the part of a frame rising from below
                // out of the lyric and control rows.
                g.setClip(0, 0, screenWidth, background.getHeight());
                background.paint(g);
                g.setClip(0, 0, screenWidth, screenHeight);
            }
            g.drawImage(logoImage, screenWidth - 5, 5, Graphics.TOP | Graphics.RIGHT);
            // The background covers the clock, so the clock is redrawn.
            timeDirty = true;
        }

        if (volumeFeedbackTimer == 10)
        {
            //draw volume bar
            int volPosY = background.getHeight() - 10;
            // On a 176-pixel screen at volume 50, the wedge runs from x 22 to 77 and rises 8
            // pixels at its right end.
            int volPosX = (screenWidth - 22) * volume / 100;
            g.setColor(0xFFFFFF);
            g.fillRect(20, volPosY - 20, screenWidth - 40, 20);
            g.setColor(0x384D59);
            g.fillTriangle(22, volPosY - 2, volPosX, volPosY - 2, volPosX, (volPosY - 2) - (16 * volume / 100));
        }

        // When the timer runs out, the background is restored and any slide is cancelled. Setting
        // idleCounter to 1 stops the full-background repaint from running on the next pass.
        if (volumeFeedbackTimer > 0)
        {
            volumeFeedbackTimer--;
            if (volumeFeedbackTimer == 0)
            {
                if (idleCounter == 0)
                {
                    idleCounter = 1;
                }
                slideDirection = -1;
                slideDelay = 0;
                background.setPosition(0, 0);
                background.paint(g);
                g.drawImage(logoImage, screenWidth - 5, 5, Graphics.TOP | Graphics.RIGHT);
                timeDirty = true;
            }
        }

        if (timeDirty) //draw time
        {
            //erase time area
            g.setColor(0x384D59);
            // Erases a 40 by 15 box, room for 5 characters at 8 pixels, before the new time is
            // drawn.
            g.fillRect(0, 0, 5 << 3, 15);

            //draw time
            g.setColor(0xFFFF00);
            // Seconds under 10 get a leading zero, so 2 minutes 5 seconds shows as 2:05.
            if (remainingSeconds >= 10L)
            {
                textPainter.drawText(g, 3, 1, new StringBuffer().append(totalMinutes).append(":").append(remainingSeconds).toString());
            } else
            {
                textPainter.drawText(g, 3, 1, new StringBuffer().append(totalMinutes).append(":0").append(remainingSeconds).toString());
            }
            timeDirty = false;
        }

        if (showHideHint) //draw hint toggle lyrics
        {
            //erase text area
            g.setColor(0x393939);
            // Covers both lyric rows, 32 pixels down from one above topLineY. The hint is centred
            // between them.
            g.fillRect(0, topLineY - 1, screenWidth, 32);

            //draw hint
            g.setColor(0xFFFFFF);
            String text = "Hide lyric";
            textPainter.drawText(g, (screenWidth - (text.length() << 3)) / 2, (topLineY + bottomLineY) / 2, text);
            showHideHint = false;
        }

        if (topLineDirty) //draw top lyric line
        {
            //erase lyric area
            g.setColor(0x393939);
            g.fillRect(0, topLineY - 1, screenWidth, 16);
            if (lyricStartWord != -1 && lyricEndWord != -1)
            {
                String text = "";
                // Words are joined with no separator, so spacing comes from the words themselves.
                // Drawing at highlightX1 keeps the text in line with the 8-pixel steps of the
                // highlight.
                for (int i = lyricStartWord; i <= lyricEndWord; i++)
                {
                    text = new StringBuffer().append(text).append(lyrics.lyricWords[i]).toString();
                }
                g.setColor(0xFFFFFF);
                textPainter.drawText(g, highlightX1, topLineY, text);
            }
            topLineDirty = false;
        }

        if (bottomLineDirty) //draw bottom lyric line
        {
            //erase lyric area
            g.setColor(0x393939);
            g.fillRect(0, bottomLineY - 1, screenWidth, 16);
            if (nextStartWord != -1 && nextEndWord != -1)
            {
                String text = "";
                for (int i = nextStartWord; i <= nextEndWord; i++)
                {
                    text = new StringBuffer().append(text).append(lyrics.lyricWords[i]).toString();
                }
                g.setColor(0xFFFFFF);
                textPainter.drawText(g, highlightX2, bottomLineY, text);
            }
            bottomLineDirty = false;
        }

        if (highlightDirty) //draw highlighted text
        {
            // The current word is drawn again in green over its white copy, on whichever line
            // holds it.
            g.setColor(0xFF00);
            if (lineOnTop)
            {
                textPainter.drawText(g, highlightX, topLineY, lyrics.lyricWords[currentWord]);
            } else
            {
                textPainter.drawText(g, highlightX, bottomLineY, lyrics.lyricWords[currentWord]);
            }
            highlightDirty = false;
        }

        //draw countdown numbers
        if (countdown >= 0 && countdown <= 3 && countdownActive)
        {
            //erase countdown area
            g.setColor(0x393939);
            g.fillRect(this.highlightX1 - 16, this.topLineY - 1, 8, 16);

            //draw countdown numbers
            if (countdown > 0 )
            {
                g.setColor(0xFFFF00);
                textPainter.drawText(g, highlightX1 - 16, topLineY, String.valueOf(countdown));
                countdown = 4;
            } 
            else
            {
                countdown = -1;
                countdownActive = false;
            }
            
        }

        //draw controls when it is changed
        if (previousControl != selectedControl)
        {           
            // Turns off the highlight on the old control and turns it on for the new one.
            drawControl(g, previousControl, false);
            drawControl(g, selectedControl, true);
            previousControl = selectedControl;
        }
        if (controlChanged) //draw play button when it is changed
        {
            //erase play button, draw the un-highlighted button
            controlChanged = false;
            // The plain button is drawn first, then the highlighted version on top if control 0 is
            // selected.
            drawControl(g, 0, false);
            if (selectedControl == 0)
            {
                drawControl(g, 0, true);
            }
        }
        flushGraphics();
    }

    /**
     * Picks the words for one line starting at startWord. Width is counted at 8 pixels per
     * character against screenWidth - 12, with 8 less when fromZero is set. The line stops at the
     * first word ending in '.', '\r' or ',', or just before it overflows. It sets the line's start
     * and end words and a left x that centres the counted width. A start outside the word list
     * empties the line.
     */
    private void setLyricWindow(int startWord, boolean isTopLine, boolean fromZero)
    {
        //a line stops at words that end with '.', '\r' or ','
        if (startWord >= lyrics.wordCount || startWord < 0)
        {
            if (isTopLine)
            {
                lyricStartWord = -1;
                lyricEndWord = -1;
            } 
            else
            {
                nextStartWord = -1;
                nextEndWord = -1;
            }
        } 
        else
        {
            // On a 176-pixel screen the limit is 164 pixels, or 156 with fromZero, which fits 19
            // characters.
            int wordsWidth = screenWidth - 12;
            //add a space when shows lyric on top line
            if (fromZero)
            {
                wordsWidth -= 8;
            }
            int currentWidth = 0, startPos = 0;
            int endWord = startWord;
            char lastChar = 'a';
            while (endWord < lyrics.wordCount)
            {
                // A null entry adds no width and is passed over.
                if (lyrics.lyricWords[endWord] == null) 
                {
                    endWord++;
                }
                else
                {
                    currentWidth += lyrics.lyricWords[endWord].length() << 3;
                    if (currentWidth > wordsWidth)  // word wrap detected
                    {
                        // The word that overflowed is dropped. If the word before it does not end
                        // in a space, '.', ',' or '\r', that word is dropped as well.
                        endWord--;
                        lastChar = lyrics.lyricWords[endWord].charAt(lyrics.lyricWords[endWord].length() - 1);
                        if (lastChar != ' ' && lastChar != '.' && lastChar != ',' && lastChar != '\r')
                        {
                            endWord--; //reduce 1 word
                        }
                        break;
                    } 
                    else
                    {                        
                        // Width of the words counted so far, later used to centre the line.
                        startPos = currentWidth;
                        lastChar = lyrics.lyricWords[endWord].charAt(lyrics.lyricWords[endWord].length() - 1);
                        // A single trailing space is skipped, so a word such as "so, " still
                        // counts as ending a phrase.
                        if (lastChar == ' ' && lyrics.lyricWords[endWord].length() >= 2) //last char is a space
                        {
                            lastChar = lyrics.lyricWords[endWord].charAt(lyrics.lyricWords[endWord].length() - 2); //get last non-space char                            
                        }
                        if (lastChar == '.' || lastChar == '\r' || lastChar == ',') //end of phrase
                        {
                            break;
                        }                        
                        endWord++;
                    }
                }
            }
            // The loop ran past the last word without a break, so the end moves back onto the last
            // word.
            if (endWord == lyrics.wordCount) //ran past the last word
            {
                endWord--;
            }
            if (isTopLine)
            {
                lyricStartWord = startWord;
                lyricEndWord = endWord;
                // Centres the counted width. With screen 176 and width 96, x is 40. It adds 4 when
                // the last checked character is a space and 8 for fromZero.
                highlightX1 = (screenWidth - startPos) / 2;
                if (lastChar == ' ') //last char is a space
                {
                    highlightX1 += 4;
                }
                if (fromZero)
                {
                    highlightX1 += 8;
                }
                // Prints the chosen word range and x to the console.
                System.out.println("iWord1:" + lyricStartWord + ",iWord2:" + lyricEndWord + ",iPos1:" + highlightX1);
            } 
            else
            {
                nextStartWord = startWord;
                nextEndWord = endWord;
                highlightX2 = (screenWidth - startPos) / 2;
                if (lastChar == ' ') //last char is a space
                {
                    highlightX2 += 4;
                }
                // On the bottom line fromZero adds 4 rather than the top line's 8.
                if (fromZero)
                {
                    highlightX2 += 4;
                }
                System.out.println("iWord3:" + nextStartWord + ",iWord4:" + nextEndWord + ",iPos2:" + highlightX2);
            }
        }
    }

    /**
     * Builds a URL from the selected song, stops any old player and loads the lyric data. It then
     * copies lyrics.inputStream into memory and plays it as MIDI. Each failure shows an alert and
     * returns with playing still false. Only success resets the lyric layout and sets playing.
     */
    private void loadAndPlay()
    {
        String url;
        //.mid songs are loaded from a resource path
        if (midlet.ListSongName[currentSongIndex].name.indexOf(".mid") > -1)
        {
            url = new StringBuffer().append("/").append(midlet.ListSongName[currentSongIndex].name).toString();
        } 
        else
        {
            //other songs use the stored name with the prefix
            url = new StringBuffer().append(Config.codePrefix).append(midlet.ListSongName[currentSongIndex].name).toString();
            //append the song code after '#'
            if (!midlet.ListSongName[currentSongIndex].code.equals(""))
            {
                url = new StringBuffer().append(url).append("#").append(midlet.ListSongName[currentSongIndex].code).toString();
            }
        }
        // The next draw repaints the whole screen with the new song's text.
        needsRedraw = true;
        //stop current player if it running
        if (player != null)
        {
            stopPlayer();
        }
        // Return codes 1, 2 and 3 from load abort playback with a message; the alert goes back to
        // the player, whose exit control leads to the menu.
        switch (lyrics.load(url))
        {
            case 1:
                midlet.showAlert("Loi", "Bo nho dien thoai day");
                return;

            case 2:
                midlet.showAlert("Loi", new StringBuffer().append("Bai hat ").append(midlet.ListSongName[currentSongIndex].name).append(" Co the da bi hong, xin vui long download lai").toString());
                return;

            case 3:
                midlet.showAlert("Loi", "Loi trong qua trinh ghi/doc file");
                return;
        }
        try
        {
            player = null;
            // The player is created as MIDI whatever the name of the song.
            String mime = "audio/midi";
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            InputStream is;
            if ((is = lyrics.inputStream) == null)
            {
                midlet.showAlert("Loi", "File doc vao khong dung dinh dang");
                return;
            }
            byte buffer[] = new byte[1024];
            int read = 0;
            // Reads 1 KB at a time until read returns -1 at the end of the stream.
            while ((read = is.read(buffer)) > 0)
            {
                stream.write(buffer, 0, read);
            }
            // The whole song is held in memory and handed to the player as a byte stream. Running
            // out of memory is caught below.
            player = Manager.createPlayer(new ByteArrayInputStream(stream.toByteArray()), mime);
            if (player != null)
            {
                player.realize();
                player.prefetch();
                player.start();
                // With the listener attached, an endOfMedia or error event moves on to the next
                // selected song through playerUpdate.
                player.addPlayerListener(this);
                // MMAPI accepts the short name of a control in javax.microedition.media.control.
                volumeControl = (VolumeControl) player.getControl("VolumeControl");
                volumeControl.setLevel(volume);
                //prepare time info
                totalSeconds = (int) (player.getDuration() / 1000000L);
                remainingSeconds = totalSeconds % 60;
                totalMinutes = (totalSeconds - remainingSeconds) / 60;
                lastSecondMs = 0L;
                elapsedMs = 0L;
                timeDirty = true;
                // Taken after start, so lyric times count from the moment playback began.
                startTime = System.currentTimeMillis();
            }
        }
        catch (MediaException me)
        {
            me.printStackTrace();
            midlet.showAlert("Loi", new StringBuffer().append("May ban ko ho tro viec play nhac. ").append(me.toString()).toString());
            return;
        }
        catch (IOException ie)
        {
            midlet.showAlert("Loi", new StringBuffer().append("Ko doc duoc file nhac: ").append(url).toString());
            return;
        }
        catch (OutOfMemoryError oe)
        {
            midlet.showAlert("Loi", "Bo nho dien thoai day!");
            return;
        }
        catch (Exception oe)
        {
            midlet.showAlert("Loi", new StringBuffer().append("May ban ko ho tro viec play nhac. ").append(oe.toString()).toString());
            return;
        }
        lyricsHidden = false;
        showHideHint = false;
        // The countdown is armed, so the first word gets its 3-2-1 lead-in.
        countdownActive = true;
        countdown = -1;
        needsRedraw = true;
        //reset position variables
        setLyricWindow(0, true, true);
        setLyricWindow(lyricEndWord + 1, false, false);
        topLineDirty = true;
        bottomLineDirty = true;
        lineOnTop = true;
        currentWord = -1;
        highlightX = -1;
        playing = true;
    }

    /**
     * Moves forward in a circle to the next selected song. skipped counts the unselected entries
     * passed. With 5 songs, the current one 1 and only song 1 selected, it passes 2, 3, 4 and 0
     * (skipped 4) and plays song 1 again. skipped reaches the list length only when nothing is
     * selected, and that case shows the alert.
     */
    private void playNextSong()
    {
        currentSongIndex++;
        if (currentSongIndex >= midlet.ListSongName.length)
        {
            currentSongIndex = 0;
        }
        int skipped = 0;
        while (!midlet.ListSongName[currentSongIndex].selected && skipped < midlet.ListSongName.length)
        {
            currentSongIndex++;
            skipped++;
            if (currentSongIndex >= midlet.ListSongName.length)
            {
                currentSongIndex = 0;
            }
        }
        if (skipped == midlet.ListSongName.length)
        {
            midlet.showAlert("DS bai hat", "Xin chon bai hat truoc khi play");
        } 
        else
        {
            loadAndPlay();
        }
    }

    /**
     * Same search as playNextSong but backward, wrapping from index 0 to the last entry.
     */
    private void playPreviousSong()
    {
        currentSongIndex--;
        if (currentSongIndex < 0)
        {
            currentSongIndex = midlet.ListSongName.length - 1;
        }
        int skipped = 0;
        while (!midlet.ListSongName[currentSongIndex].selected && skipped < midlet.ListSongName.length)
        {
            currentSongIndex--;
            skipped++;
            if (currentSongIndex < 0)
            {
                currentSongIndex = midlet.ListSongName.length - 1;
            }
        }
        if (skipped == midlet.ListSongName.length)
        {
            midlet.showAlert("DS bai hat", "Xin chon bai hat truoc khi play");
        } 
        else
        {
            loadAndPlay();
        }
    }

    private void stopPlayer()
    {
        // Clearing playing first stops the loop's timing and makes playerUpdate ignore events from
        // this player. Resetting currentWord and highlightDirty keeps drawScreen from drawing a
        // word of the old song.
        playing = false;
        currentWord = -1;
        highlightDirty = false;
        try
        {
            if (player != null)
            {
                // The player is stopped, then released and dropped. A new one is created on each
                // load.
                if (player.getState() == Player.STARTED || player.getState() == Player.PREFETCHED)
                {
                    player.stop();
                }
                player.deallocate();
                player.close();
                player = null;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Draws control N at x = buttonWidth * N - 1 on the controls row. Exit uses frame 0 or 1 of
     * its own sprite. Other controls paint background frame 6 (13 when pressed) and then an icon.
     * Controls 1 to 4 use frame N+1 or N+8, so control 2 uses 3 or 10. Control 0 uses 0 or 7 while
     * playing and 1 or 8 when paused.
     */
    private void drawControl(Graphics g, int controlType, boolean isPressed)
    {
        int drawX = buttonWidth * controlType - 1;
        if (controlType == 5)
        {
            exitSprite.setPosition(drawX, controlsTop);
            if (!isPressed)
            {
                exitSprite.setFrame(0);
            } 
            else 
            {
                exitSprite.setFrame(1);
            }
            exitSprite.paint(g);
        } 
        else
        {
            controlSprite.setPosition(drawX, controlsTop);
            controlSprite.setFrame(isPressed ? 13 : 6);
            controlSprite.paint(g);
            int imageIndex;
            if (controlType != 0)
            {
                imageIndex = isPressed ? controlType + 8 : controlType + 1;
            } 
            else if (playing)
            {
                imageIndex = isPressed ? 7 : 0;
            } 
            else
            {
                imageIndex = isPressed ? 8 : 1;
            }
            controlSprite.setFrame(imageIndex);
            controlSprite.paint(g);
        }
    }

    /**
     * Starts the loop thread only when none exists, and asks it to load the current song. Showing
     * the canvas again while the thread is still alive only sets running.
     */
    public final void showNotify()
    {
        super.showNotify();
        this.running = true;
        if (this.playThread == null)
        {
            this.needsLoad = true;
            this.playThread = new Thread(this);
            this.playThread.start();
        }
    }

    /**
     * "endOfMedia" and "error" are the PlayerListener event names. While playing, either one
     * advances to the next selected song, which is the same song when only one is selected.
     */
    public final void playerUpdate(Player source, String playerState, Object value)
    {
        if ((playerState.equals("endOfMedia") || playerState.equals("error")) && playing)
        {
            playing = false;            
            playNextSong();
        }
    }

    /**
     * Returns null when the resource cannot be read.
     */
    private static Image loadImage(String imagePath)
    {
        Image image = null;
        try
        {
            image = Image.createImage(imagePath);
        } 
        catch (IOException ie)
        {
        }
        return image;
    }

    /**
     * Taps above the controls row are ignored. A tap picks the column with left <= x < left +
     * buttonWidth. If no column matches, the current selection stays and its action runs. The
     * actions match the fire key, but exit does not wait for keys to be released.
     */
    public final void pointerPressed(int eventX, int eventY)
    {
        if (eventY < controlsTop)
        {
            return;
        }
        for (int i = 0; i < 6; i++)
        {
            int left = buttonWidth * i - 1;
            if (eventX >= left && eventX < left + buttonWidth)
            {
                selectedControl = i;
                break;
            }
        }

        switch (selectedControl)
        {
            case 0: //play/pause
                if (player == null)
                {
                    break;
                }
                try
                {
                    if (player.getState() == Player.STARTED)
                    {
                        player.stop();
                        playing = false;
                    } else
                    {
                        player.start();
                        startTime = System.currentTimeMillis() - elapsedMs;
                        playing = true;
                    }
                    controlChanged = true;
                }
                catch (MediaException me)
                {
                    me.printStackTrace();
                }
                break;

            case 1: //reload
                if (player != null)
                {
                    try
                    {
                        if (player.getState() == Player.STARTED)
                        {
                            player.stop();
                            //reset info thoi gian bai hat
                            player.setMediaTime(0L);
                            // Same rewind as the key path: duration in microseconds, split into
                            // minutes and seconds for the clock.
                            totalSeconds = (int) (player.getDuration() / 1000000L);
                            remainingSeconds = totalSeconds % 60;
                            totalMinutes = (totalSeconds - remainingSeconds) / 60;
                            lastSecondMs = 0L;
                            elapsedMs = 0L;
                            timeDirty = true;
                            //reset info ve vi tri
                            setLyricWindow(0, true, true);
                            setLyricWindow(lyricEndWord + 1, false, false);
                            lineOnTop = true;
                            bottomLineDirty = true;
                            topLineDirty = true;
                            currentWord = -1;
                            highlightX = -1;
                            playing = false;
                            controlChanged = true;
                            countdownActive = true;
                        }
                    }
                    catch (MediaException me)
                    {
                    }
                }
                break;

            case 2: //next
                stopPlayer();
                playNextSong();
                break;
            case 3: //prev
                stopPlayer();
                playPreviousSong();
                break;
            case 5: //exit
                stopPlayer();
                running = false;
                playThread = null;
                midlet.setActiveMenu();
                break;
        }
    }
}
