/*
 * Runs one of two selection screens picked by mode: in mode 0 the player chooses a ship beside a
 * live preview of it flying over its map, and in mode 1 the player chooses a level shown as
 * planets circling in three systems. The constructor loads the assets for its mode, sets itself as
 * the subScreen of a new MenuScreen and shows that menu. Menu actions arrive in onCommand, while
 * update and paint run the animation from shared fields such as phase, selectedIndex and
 * focusSprite in mode 0, or selectedPlanet, the cursor position and orbitAngles in mode 1. Picking
 * an unlocked level opens a mode-0 screen with the menu as its previous screen, and confirming a
 * ship stores it on the host and calls advance.
 */
import javax.microedition.lcdui.Graphics;

public final class SelectionScreen extends Screen {
    public Game host;
    /**
     * Selects the behaviour: 0 is ship choice and 1 is the level map; every method branches on
     * this value.
     */
    public byte mode;
    public MenuScreen menuView;
    public ShooterStage focusSprite;
    public Animation cursor;
    public String[] menuItems;
    public Sprite[] portraits;
    public Sprite[] playerNames;
    public Sprite[] shadows;
    public Sprite satelliteShadow;
    public Sprite lockedIcon;
    public Sprite[] backgrounds;
    public Actor[][] mapData;
    /**
     * Orbit ellipse width and height for each planet of each system, laid out for 176x208. A {0,
     * 0} entry places that planet at the system centre, and paint draws no ring for it.
     */
    public short[][][] orbitSizes = new short[][][]{
            new short[][]{new short[]{97, 44}, new short[]{118, 64}, new short[]{162, 90}, new short[]{0, 0}},
            new short[][]{new short[]{97, 38}, new short[]{135, 66}, new short[]{172, 95}, new short[]{0, 0}},
            new short[][]{new short[]{118, 64}, new short[]{172, 100}, new short[]{0, 0}}};
    public short[][] planetCenters = new short[][]{{88, 85}, {88, 85}, {88, 85}};
    /**
     * Angle in degrees for each of the first three orbit slots. getPlanetScreenPos reads it by
     * planet index, and update turns all of them one degree per tick.
     */
    public int[] orbitAngles;
    public Sprite[][] planetIcons;
    public int cursorX;
    public int cursorY;
    /**
     * Number of characters of the current system title shown so far, giving a typing effect that
     * restarts when the system changes.
     */
    public int revealedChars;
    public boolean cursorBlink;
    /**
     * 0 while the player is browsing ships, 1 after a ship is confirmed and is launching.
     */
    public byte phase;
    public int selectedIndex;
    /**
     * Scroll value passed to drawPreview; it grows by 2 per tick while browsing and by 10 while
     * launching.
     */
    public int scrollOffset;
    public int introTicks;
    public int listWidth;
    public int previewWidth;
    /**
     * Counts ticks once the launched ship is off the top of the screen; the host advances after 9
     * of them.
     */
    public int finishTicks;
    /**
     * Set to 7 on confirm and counted down; paint shows a white frame on each even value above
     * zero, so 6, 4 and 2.
     */
    public int flashTicks;
    /**
     * Menu index of the highlighted level. Index / 3 gives the system and index % 3 the planet, so
     * 7 is planet 1 of system 2.
     */
    public int selectedPlanet;
    /**
     * Reset to 0 after each decrement, so the test in update passes every tick and the orbits turn
     * one degree per tick.
     */
    public int orbitTicks;
    /**
     * Orbit ring colour per system; backgroundColors fills the screen when a system has no
     * background sprite.
     */
    public static final int[] planetColors = new int[]{39091, 15885602, 9578383};
    public static final int[] backgroundColors = new int[]{277572, 6491905, 2949672};

    public SelectionScreen(Game game, byte mode, Screen previous) throws Exception {
        this.host = game;
        this.mode = mode;
        gameCanvas.show(createInstance(null));
        this.menuView = new MenuScreen();
        // Each loadMap call replaces game.mapActors, so each player's actors are captured right
        // after its map loads.
        if (mode == 0) {
            game.height = height;
            game.width = width;
            this.mapData = new Actor[3][];

            int player;
            for (player = 0; player < 3; ++player) {
                String mapName = "player" + player + ".map";
                game.loadMap(mapName, -1);
                this.mapData[player] = game.mapActors;
            }

            this.shadows = new Sprite[3];

            for (player = 0; player < 3; ++player) {
                this.shadows[player] = new Sprite("shadow" + player);
            }

            this.satelliteShadow = new Sprite("shadow_satellite");
            this.portraits = new Sprite[3];
            this.playerNames = new Sprite[3];

            for (player = 0; player < 3; ++player) {
                // A portrait may be missing; the slot then stays null, and initPlayer and paint
                // switch to a fixed column split and a shorter header.
                try {
                    this.portraits[player] = new Sprite("portrait" + player);
                } catch (Exception ignored) {
                }

                this.playerNames[player] = new Sprite("player_name" + player);
            }

            Sprite[] panelFrames = (new Animation("char_panel")).frames[0];
            // The first ship is set up before the menu is filled, so focusSprite and menuItems
            // exist before the first update or paint.
            this.initPlayer(0);
            this.menuView.setIconList(null, null, panelFrames, this);
            GameCanvas.playSound(10, -1);
        } else if (mode == 1) {
            game.clearWorld();

            // The orbit and centre tables are scaled once, in place, from a layout made for a
            // 176x208 screen. This runs only in mode 1, so the stored values become screen pixels.
            // For example, an orbit width of 162 on a 240-wide screen becomes 162*240/176 = 220. A
            // {0, 0} entry stays {0, 0}, so it still marks the central planet.
            for (int system = 0; system < this.orbitSizes.length; ++system) {
                for (int planet = 0; planet < this.orbitSizes[system].length; ++planet) {
                    this.orbitSizes[system][planet][0] = (short) (this.orbitSizes[system][planet][0] * width / 176);
                    this.orbitSizes[system][planet][1] = (short) (this.orbitSizes[system][planet][1] * height / 208);
                }

                this.planetCenters[system][0] = (short) (this.planetCenters[system][0] * width / 176);
                this.planetCenters[system][1] = (short) (this.planetCenters[system][1] * height / 208);
            }

            this.lockedIcon = new Sprite("locked");
            this.backgrounds = new Sprite[3];

            // A missing background leaves null, and paint fills the screen with backgroundColors
            // for that system instead.
            for (int system = 0; system < 3; ++system) {
                try {
                    this.backgrounds[system] = new Sprite("systembg" + system);
                } catch (Exception ignored) {
                }
            }

            this.cursor = new Animation("planet_cursor");
            this.orbitAngles = new int[3];
            this.planetIcons = new Sprite[3][];
            Sprite[] planetFrames = (new Animation("planets")).frames[0];
            int frame = 0;

            // Planet icons are taken in order from the first frame row of "planets". Each system
            // uses as many frames as it has orbit entries, so the frame total must be at least
            // the sum of those counts, which is 4+4+3 = 11.
            for (int system = 0; system < 3; ++system) {
                this.planetIcons[system] = new Sprite[this.orbitSizes[system].length];

                for (int planet = 0; planet < this.orbitSizes[system].length; ++planet) {
                    this.planetIcons[system][planet] = planetFrames[frame];
                    ++frame;
                }
            }

            String[] names = game.getLevelNames();
            // Angles are set before the first update, whose cursor easing reads planet positions
            // from them.
            this.initOrbitAngles();
            this.menuView.setIconList(null, names, null, this);
            // Entries for unlocked items stay null and get no badge.
            Sprite[] badges = new Sprite[names.length];

            // Items with an index above Game.unlockedLevel get the locked badge. The same test
            // blocks choosing them in onCommand and draws the lock instead of the cursor in paint.
            for (int item = 0; item < names.length; ++item) {
                if (item > Game.unlockedLevel) {
                    badges[item] = this.lockedIcon;
                }
            }

            this.menuView.itemBadges = badges;
            GameCanvas.playSound(10, -1);
        }

        // The screen that opened this one is passed to the menu through setReturn; mode 1 passes
        // its own menu here when it opens mode 0.
        if (previous != null) {
            this.menuView.setReturn(previous, gameCanvas);
        }

        // The menu, not this object, is what gets shown; this screen stays linked to it as
        // subScreen.
        this.menuView.subScreen = this;
        destroy();
        gameCanvas.show(this.menuView);
    }

    /**
     * Spaces the three angles 120 degrees apart from a random start, so a start of 300 gives 300,
     * 60 and 180.
     */
    private void initOrbitAngles() {
        int angle = GameCanvas.random(360);

        for (int system = 0; system < 3; ++system) {
            this.orbitAngles[system] = angle;
            angle = (angle + 120) % 360;
        }

    }

    /**
     * In mode 0 the whole world, including the preview ship, ticks here; in mode 1 the orbits
     * turn, the cursor eases toward the selected planet, the title reveals itself and the caret
     * blinks.
     */
    public void update() throws Exception {
        if (this.mode == 0) {
            if (this.introTicks < 20) {
                ++this.introTicks;
            }

            if (this.phase == 0) {
                this.scrollOffset += 2;
            } else if (this.phase == 1) {
                this.scrollOffset += 10;
                if (this.flashTicks > 0) {
                    --this.flashTicks;
                }

                // The check comes before the increment below, so the hand-off happens on the tick
                // after the ninth off-screen tick.
                if (this.finishTicks >= 9) {
                    this.host.shooter = this.focusSprite;
                    this.host.chosenShip = this.selectedIndex;
                    this.releaseResources();
                    this.host.advance();
                    return;
                }

                // the ship has flown off the top of the screen
                if (this.focusSprite.body.posY + this.focusSprite.body.height * 4 <= 0) {
                    ++this.finishTicks;
                }
            }

            // focusSprite was registered in initPlayer, so this tick moves it with the other world
            // actors.
            this.host.tickWorld();
        } else if (this.mode == 1) {
            if (--this.orbitTicks <= 0) {
                for (int i = 0; i < this.orbitAngles.length; ++i) {
                    this.orbitAngles[i] = (this.orbitAngles[i] + 1) % 360;
                }

                this.orbitTicks = 0;
            }

            // The selected planet's position follows its orbit each tick, so the target the cursor
            // chases moves too.
            int system = this.selectedPlanet / 3;
            int step;
            int[] target;
            if ((target = this.getPlanetScreenPos(system, this.selectedPlanet % 3))[0] != this.cursorX) {
                step = target[0] - this.cursorX;
                // Each tick covers half the remaining distance, and once that half rounds to zero
                // it moves one pixel. A gap of 9 closes as 4, 2, 1, 1, 1.
                if (step / 2 == 0) {
                    this.cursorX += step / Math.abs(step);
                } else {
                    this.cursorX += step / 2;
                }
            }

            if (target[1] != this.cursorY) {
                step = target[1] - this.cursorY;
                if (step / 2 == 0) {
                    this.cursorY += step / Math.abs(step);
                } else {
                    this.cursorY += step / 2;
                }
            }

            // Two more characters appear each tick, clamped to the title length so substring in
            // paint stays in range.
            String title = getString(39 + system);
            if (this.revealedChars < title.length()) {
                this.revealedChars += 2;
                if (this.revealedChars > title.length()) {
                    this.revealedChars = title.length();
                }
            }

            this.cursorBlink = !this.cursorBlink;
        }

    }

    public void paint(Graphics g) {
        if (this.mode == 0) {
            if (this.flashTicks > 0 && this.flashTicks % 2 == 0) {
                g.setColor(16777215);
                g.fillRect(0, 0, width, height);
            } else {
                g.setColor(29834);
                g.fillRect(0, 0, width, height);
                // In right-to-left layouts the name is right-aligned inside the list column.
                int nameX = 1;
                if (GameCanvas.rightToLeft) {
                    nameX = this.listWidth - this.playerNames[this.selectedIndex].width - 1;
                }

                int textTop;
                if (this.portraits[this.selectedIndex] != null) {
                    this.portraits[this.selectedIndex].draw(g, this.listWidth, height, 40);
                    this.playerNames[this.selectedIndex].draw(g, nameX, this.playerNames[this.selectedIndex].height / 2);
                    int nameHeight = this.playerNames[this.selectedIndex].height;
                    int halfNameHeight = this.playerNames[this.selectedIndex].height / 2;
                    // The description box starts one and a half name heights down plus one pixel,
                    // so a 20-pixel name gives 31.
                    textTop = nameHeight + halfNameHeight + 1;
                } else {
                    int nameY = MenuScreen.titleHeight / 2;
                    this.playerNames[this.selectedIndex].draw(g, nameX, nameY - 1, 36);
                    textTop = nameY + 1;
                }

                g.setColor(0);
                g.setFont(GameCanvas.font);
                // Black box behind the wrapped description lines, one line height per line.
                int boxHeight = GameCanvas.lineHeight * this.menuItems.length;
                g.fillRect(0, textTop, this.listWidth, boxHeight);
                g.setColor(16777215);
                int lineY = textTop + GameCanvas.lineHeight / 2;
                int line = 0;

                // Each pass draws one description line; after the last line the preview column is
                // drawn and the loop ends.
                while (true) {
                    if (line >= this.menuItems.length) {
                        this.host.drawPreview(g, this.previewWidth, this.listWidth, height, 0, this.introTicks, this.scrollOffset, 1, 1);
                        // Clipping to the preview column keeps shadows and actors from drawing
                        // over the description; the clip is reset to the full screen afterwards.
                        g.setClip(this.listWidth, 0, this.previewWidth, height);
                        this.shadows[this.selectedIndex].draw(g, this.focusSprite.body.posX, this.focusSprite.body.posY + this.focusSprite.body.height / 2);
                        // Each escort's satellite shadow sits centred under it at its bottom edge.
                        if (this.focusSprite.escorts != null) {
                            for (int escort = 0; escort < this.focusSprite.escorts.length; ++escort) {
                                Animation escortActor = this.focusSprite.escorts[escort].body;
                                int shadowX = escortActor.posX;
                                int halfWidth = this.focusSprite.escorts[escort].body.width / 2;
                                shadowX += halfWidth;
                                int shadowY = this.focusSprite.escorts[escort].body.posY + this.focusSprite.escorts[escort].body.height;
                                this.satelliteShadow.draw(g, shadowX, shadowY, 17);
                            }
                        }

                        this.host.drawActors(g);
                        g.setClip(0, 0, width, height);
                        break;
                    }

                    if (GameCanvas.rightToLeft) {
                        GameCanvas.drawText(g, this.menuItems[line], this.listWidth, lineY, 10);
                    } else {
                        GameCanvas.drawText(g, this.menuItems[line], 1, lineY, 6);
                    }

                    lineY += GameCanvas.lineHeight;
                    ++line;
                }
            }
        } else if (this.mode == 1) {
            int system = this.selectedPlanet / 3;
            if (this.backgrounds[system] == null) {
                g.setColor(backgroundColors[system]);
                g.fillRect(0, 0, width, height);
            } else {
                this.backgrounds[system].draw(g, 0, 0);
            }

            short centerX = this.planetCenters[system][0];
            short centerY = this.planetCenters[system][1];
            short[][] orbits = this.orbitSizes[system];
            int count = orbits.length;
            g.setColor(planetColors[system]);

            for (int orbit = 0; orbit < count; ++orbit) {
                short orbitWidth = orbits[orbit][0];
                short orbitHeight = orbits[orbit][1];
                // The {0, 0} centre entry gets no ring.
                if (orbitWidth > 0 && orbitHeight > 0) {
                    g.drawArc(centerX - orbitWidth / 2, centerY - orbitHeight / 2, orbitWidth, orbitHeight, 0, 360);
                }
            }

            int[][] positions = new int[count][];

            for (int planet = 0; planet < count; ++planet) {
                positions[planet] = this.getPlanetScreenPos(system, planet);
            }

            // insertion sort by y so that planets further back are drawn first
            int[] order = new int[count];

            for (int planet = 0; planet < count; ++planet) {
                // order[0..planet-1] is already sorted by y. The new planet is inserted before the
                // first one lower down, and ties keep the earlier planet first. For y values 50,
                // 30, 40 the order becomes 1, 2, 0.
                int slot = 0;

                while (slot < planet) {
                    if (positions[planet][1] >= positions[order[slot]][1]) {
                        ++slot;
                        continue;
                    }

                    // Each insertion builds a new array with the tail shifted right by one.
                    int[] sorted = new int[order.length];
                    System.arraycopy(order, 0, sorted, 0, slot);
                    System.arraycopy(order, slot, sorted, slot + 1, planet - slot);
                    sorted[slot] = planet;
                    order = sorted;
                    break;
                }

                // No entry was lower, so the planet is appended at the end.
                if (slot == planet) {
                    order[slot] = planet;
                }
            }

            // Smaller y is drawn first, so planets lower on screen overlap those above them.
            for (int index = 0; index < count; ++index) {
                int planet = order[index];
                this.planetIcons[system][planet].draw(g, positions[planet][0], positions[planet][1], 3);
            }

            int planetIndex = this.selectedPlanet % 3;
            // The same unlock test as onCommand: a locked level shows the lock icon at the cursor
            // instead of the corner brackets.
            if (this.selectedPlanet > Game.unlockedLevel) {
                this.lockedIcon.draw(g, this.cursorX, this.cursorY, 3);
            } else {
                int iconWidth = this.planetIcons[system][planetIndex].width;
                int iconHeight = this.planetIcons[system][planetIndex].height;

                for (int pass = 0; pass < 4; ++pass) {
                    // The four corner frames of planet_cursor frame the selected icon's bounds,
                    // pushed out by half the cursor size on each side.
                    int left = this.cursorX - iconWidth / 2 - this.cursor.width / 2;
                    int top = this.cursorY - iconHeight / 2 - this.cursor.height / 2;
                    int right = left + iconWidth + this.cursor.width;
                    int bottom = top + iconHeight + this.cursor.height;
                    this.cursor.paintFrame(g, 0, 0, left, top, 20);
                    this.cursor.paintFrame(g, 0, 1, right, top, 24);
                    this.cursor.paintFrame(g, 0, 2, left, bottom, 36);
                    this.cursor.paintFrame(g, 0, 3, right, bottom, 40);
                }
            }

            g.setColor(0);
            g.setFont(GameCanvas.font);
            int barHeight = GameCanvas.lineHeight;
            // The title bar is one text line tall, two pixels below the top, and shows only the
            // revealed part of the system name.
            g.fillRect(0, 2, width, barHeight);
            g.setColor(16777215);
            String title = getString(39 + system).substring(0, this.revealedChars);
            int titleY = 2 + barHeight / 2;
            if (GameCanvas.rightToLeft) {
                GameCanvas.drawText(g, title, 1 + this.listWidth, titleY, 6);
            } else {
                GameCanvas.drawText(g, title, 1, titleY, 6);
            }

            if (this.cursorBlink) {
                g.setColor(15790320);
                int size = GameCanvas.cursorSize / 2;
                // A small square caret sits just after the revealed text and appears on every
                // other tick.
                int caretX = GameCanvas.font.stringWidth(title) + 2;
                int caretY = titleY - size / 2;
                if (GameCanvas.rightToLeft) {
                    g.fillRect(caretX + this.listWidth, caretY, size, size);
                } else {
                    g.fillRect(caretX, caretY, size, size);
                }
            }
        }

    }

    /**
     * Returns the screen position of one planet. The orbit table comes from the selected system,
     * which both callers also pass as system. A {0, 0} orbit returns the centre.
     */
    private int[] getPlanetScreenPos(int system, int planet) {
        short centerX = this.planetCenters[system][0];
        short centerY = this.planetCenters[system][1];
        short[][] orbits = this.orbitSizes[this.selectedPlanet / 3];
        if (orbits[planet][0] == 0 && orbits[planet][1] == 0) {
            return new int[]{centerX, centerY};
        } else {
            int radiusY = orbits[planet][1] / 2;
            int radiusX = orbits[planet][0] / 2;
            int left = centerX - orbits[planet][0] / 2;
            int top = centerY - orbits[planet][1] / 2;
            int[] position = new int[2];
            // left + radiusX equals centerX, even for odd widths, since both halve the same value.
            // The >> 10 divides the sin and cos products by 1024, so if sin returned 512 a radius
            // of 110 would move x 55 pixels left of centre.
            position[0] = left + radiusX - (radiusX * sin(this.orbitAngles[planet]) >> 10);
            position[1] = top + radiusY - (radiusY * cos(this.orbitAngles[planet]) >> 10);
            return position;
        }
    }

    /**
     * Builds the preview ship for a player from that player's map actors and splits the screen
     * into a text column and a preview column.
     */
    private void initPlayer(int player) {
        this.focusSprite = new ShooterStage((byte) player, this.mapData[player]);
        if (this.portraits[player] == null) {
            // Without a portrait the preview takes two fifths of the screen, 96 of 240, the first
            // time, and a width already set is kept.
            if (this.previewWidth <= 0) {
                this.previewWidth = width * 2 / 5;
            }

            this.listWidth = width - this.previewWidth;
        } else {
            this.listWidth = this.portraits[player].width;
            this.previewWidth = width - this.listWidth;
        }

        // The player's description is wrapped to the text column width, giving one menu line per
        // entry.
        this.menuItems = wrapText(getString(33 + player), this.listWidth, GameCanvas.font);
        this.focusSprite.kind = 1;
        this.focusSprite.copyAnimation(this.focusSprite.spriteTemplates[0]);
        this.focusSprite.placeAt(0, 0);
        // The ship is placed at the bottom centre of the preview column and registered, so
        // tickWorld and drawActors then include it.
        this.focusSprite.alignAndPlace(this.listWidth + this.previewWidth / 2, height - this.focusSprite.body.height, 17, true);
        this.focusSprite.register();
        this.focusSprite.setPhase(3);
        this.focusSprite.firing = true;
    }

    /**
     * Stops the three sounds this screen plays and drops its sprites, so they can be collected
     * before the next screen loads.
     */
    private void releaseResources() {
        GameCanvas.stopSound(12);
        GameCanvas.stopSound(11);
        GameCanvas.stopSound(10);
        this.mapData = null;
        this.satelliteShadow = null;
        this.shadows = null;
        this.portraits = null;
        this.playerNames = null;
        this.backgrounds = null;
        this.cursor = null;
        this.planetIcons = null;
    }


    /**
     * Action 2 or 3 means the highlight moved, 0 confirms and 1 goes back.
     */
    public void onCommand(MenuScreen menu, int index, String label, byte action) throws Exception {
        if (this.mode == 0) {
            // Actions are only handled while browsing; once the launch starts in phase 1 they are
            // ignored.
            if (this.phase == 0) {
                if (action == 2 || action == 3) {
                    this.selectedIndex = index;
                    this.scrollOffset = 0;
                    this.introTicks = 0;
                    // The old preview ship is destroyed before initPlayer builds the new one.
                    this.focusSprite.destroy();
                    this.initPlayer(this.selectedIndex);
                    return;
                }

                if (action == 0) {
                    gameCanvas.clearKeys();
                    GameCanvas.playSound(12, 1);
                    this.focusSprite.setMotion(0, 0);
                    // Switches to the third template, leaves the ship at its current fixed
                    // position and sets mode 4. Disabling both soft keys keeps the launch from
                    // being interrupted.
                    this.focusSprite.copyAnimation(this.focusSprite.spriteTemplates[2]);
                    this.focusSprite.placeAt(this.focusSprite.fixedX, this.focusSprite.fixedY);
                    this.phase = 1;
                    this.focusSprite.mode = 4;
                    menu.setSoftKeyEnabled((byte) 0, false);
                    menu.setSoftKeyEnabled((byte) 1, false);
                    this.flashTicks = 7;
                    return;
                }

                if (action == 1) {
                    this.host.back();
                    return;
                }
            }
        } else if (this.mode == 1) {
            if (action != 2 && action != 3) {
                if (action == 0) {
                    // Locked levels ignore confirm, the same test that draws their badge and lock.
                    if (index <= Game.unlockedLevel) {
                        gameCanvas.clearKeys();
                        GameCanvas.playSound(11, 1);
                        this.host.chosenLevel = index;
                        // The new screen shows itself from its constructor; passing this menu as
                        // previous gives it somewhere to return to.
                        new SelectionScreen(this.host, (byte) 0, menu);
                    }
                } else if (action == 1) {
                    this.releaseResources();
                    this.host.nextState = 1;
                    GameCanvas.playSound(1, -1);
                }
            } else {
                int previousSystem = this.selectedPlanet / 3;
                this.selectedPlanet = index;
                // Orbits and title restart only when the highlight crosses into another system,
                // such as from index 2 to 3.
                if (previousSystem != this.selectedPlanet / 3) {
                    this.initOrbitAngles();
                    this.revealedChars = 0;
                }
            }
        }

    }
}
