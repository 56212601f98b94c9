/**
 * Runs the game's menu screens: sound prompt, splash, press-any-key, main menu, settings, pause,
 * high scores, name entry, instructions, about, stage picker, story scroll and a confirmation
 * screen. Each method picks its behaviour by switching on the controller's numeric state. initMenu
 * fills the shared fields menuItems, title, toggleValues, selectedIndex and the panel geometry for
 * the current state, and paint and the key handlers read those same fields, so initMenu has to run
 * after a state change before the new state is painted or receives keys. tick advances blink
 * counters, the story scroll and held-key repeats, while handleKey passes each press to inline
 * code or a per-state handler that moves selectedIndex or calls controller.setState and
 * setGameMode. The static fromStagePicker and pickedStage carry the stage picker's choice into the
 * confirmation screen.
 */
public final class SubmarineMenuScreen implements GameScene {
	/**
	 * Printed by the debug overlay at the end of paint.
	 */
	public byte soundId = 0;
	
    private GameController controller; // Reference to the app controller
    private GameProgress saveData; // Reference to game save data

    /**
     * The three fonts are static, so every instance shares them and the tint set in the
     * constructor lands on the shared objects; each is built from glyph tables held in PlayScene.
     */
    public static final BitmapFont fontBody = new BitmapFont((short) 3, PlayScene.labelIndexes, (byte) 10, PlayScene.labelGlyphs); // Body text font
    public static final BitmapFont fontItem = new BitmapFont((short) 4, PlayScene.stageIndexes, (byte) 13, PlayScene.stageGlyphs); // Menu item font
    public static final BitmapFont fontTitle = new BitmapFont((short) 5, PlayScene.titleIndexes, (byte) 19, PlayScene.titleGlyphs); // Screen title font

    /**
     * Shared frame counter. States 2, 3 and 13 wrap it to 0..9, and the press-any-key and main
     * menu screens show their blinking parts while it is 6 or less. State 1 uses it as a splash
     * delay and state 14 as a start delay for the story scroll.
     */
    private int blinkTick = 0;
    private String[] menuItems; // Current menu item list
    private String title; // Current screen title
    /**
     * Its meaning depends on the state: menu row in states 3, 4, 5 and 6, page start in the high
     * score list, first visible text line in instructions and about, letter slot 0..4 in name
     * entry, and stage index in the stage picker.
     */
    private int selectedIndex; // Index of the selected menu item

    /**
     * -9999 marks that no key is pending; resetKey writes it, which stops tick from repeating the
     * key.
     */
    private int pendingKey; // Last key awaiting held-key repeat
    /**
     * Set to 5 by handleKey and counted down by tick in states 7, 8 and 9; when it reaches 0,
     * pendingKey is handled again.
     */
    private int keyHoldTimer; // Countdown before held-key repeat

    /**
     * Holds "On" or "Off" for Sound (0) and Vibration (1); edits stay here until the -7 key in
     * handleSettingsKey writes them to AudioManager.
     */
    private String[] toggleValues = new String[2]; // Display strings for toggle settings
    private int panelWidth = 0; // Current menu panel width
    private int panelHeight = 0; // Current menu panel height
    private int panelX = 0; // Current menu panel X origin
    private int panelY = 0; // Current menu panel Y origin
    private int visibleRows; // Number of scrollable text rows shown
    /**
     * One index per name slot into the 27-character alphabet, A to Z plus space, kept within 0..26
     * by the modulo in handleNameEntryKey.
     */
    private int[] letterIndices = new int[5]; // Letter picker indices for high score name entry
    /**
     * Set by any key other than -6 on the story screen and cleared by resetKey; while it is set,
     * the story moves 3 pixels per tick instead of 1.
     */
    public boolean fastScroll = false; // True while the story scroll is sped up
    
    /**
     * Centre x and base y values for the up and down selection arrows on the main menu and the
     * stage picker; the title-font text at y 229 sits between them.
     */
    int centerX = 120;
    int upArrowY = 219;
    int downArrowY = 255;
    
    /**
     * Written by the main menu and the stage picker before they enter state 16, and read by
     * handleConfirmKey to choose between loading pickedStage and starting the story.
     */
    public static boolean fromStagePicker;
    public static byte pickedStage;
    /**
     * Y of the first story line; tick lowers it, and paintStory offsets each following line by 19
     * pixels.
     */
    public int storyY = 270; // Y position of the scrolling story text
	
    public SubmarineMenuScreen(GameController controller, GameProgress saveData) {
        this.controller = controller;
        this.saveData = saveData;
        
        fontItem.setTint(0xFFFFFFFF);
        fontBody.setTint(0xFFFFFFFF);
        fontTitle.setTint(0xFFFFFFFF);
    }

    // Load data for the current view
    public final void initMenu() {
        // Most screens use a 180 by 164 panel on the 240 by 320 screen: panelX = (240 - 180) / 2 =
        // 30 and panelY = (320 - 164) / 2 + 20 = 98, which is 20 pixels below centre.
        panelWidth = 180;
        panelHeight = 164;
        panelX = (240 - panelWidth) / 2;
        panelY = (320 - panelHeight) / 2 + 20;
        // Counts the text rows that fit in the panel after 8 pixels of padding, with 2 pixels
        // between lines; a body font 10 pixels high would give (164 - 8) / 12 = 13 rows. State 7
        // recomputes this value.
        visibleRows = (panelHeight - 8) / (fontBody.getHeight() + 2);

        // States with no case here, such as 0, 1 and 11, leave every field as it was.
        switch (controller.getState()) {
            case 2:
                AudioManager.play(0, false);
                break;
			case 3:
				// Mode 1 is the mode that the pause screen's Back to Title sets. In it the play
				// scene is re-initialised, the list gains Resume Game at index 6, and that item is
				// preselected.
				if(controller.getGameMode() == 1){
					controller.getPlayScene().init();
					menuItems = new String[] {"New Game", "Continue", "High Score", "Settings", "Instructions", "About", "Resume Game"};
					selectedIndex = 6;
				}
				else {
					menuItems = new String[] {"New Game", "Continue", "High Score", "Settings", "Instructions", "About"};
					selectedIndex = 0;
				}
				break;
			case 4:
			case 5:
				// Both settings states copy the live sound and vibration flags into toggleValues
				// as "On" or "Off" strings.
				menuItems = new String[2];
				menuItems[0] = "Sound";
				if (AudioManager.isSoundOn()) {
					toggleValues[0] = "On";
				} else {
					toggleValues[0] = "Off";
				}
				menuItems[1] = "Vibration";
				if (AudioManager.isVibrationOn()) {
					toggleValues[1] = "On";
				} else {
					toggleValues[1] = "Off";
				}
				title = "Settings";
				break;
			case 6:
				menuItems = new String[] {"Resume Game", "Settings", "Back to Title"};
				title = "Paused";
				selectedIndex = 0;
				break;
			case 7:
				// The high score list uses a 160 by 160 panel, giving panelX = 40 and panelY =
				// 100; visibleRows counts item-font rows with 6 pixels of spacing.
				panelWidth = 160;
				panelHeight = 160;
				panelX = (240 - panelWidth) / 2;
				panelY = (320 - panelHeight) / 2 + 20;
				visibleRows = panelHeight / (fontItem.getHeight() + 6);
				// paintHighScores reads indices up to selectedIndex + 4, so for page 5 the names
				// and scores from saveData need at least ten entries.
				menuItems = saveData.getNames();
				title = "High Score";
				break;
			case 8:
				// Wraps the instructions text to the panel width, one string per line; paintRows
				// shows visibleRows of them and handleInstructionsKey pages through them.
				menuItems = fontBody.wrapText("Clear the way to The Panel of Torpedo Tube. You will be attacked during exploration. Evade from their attacks.\n\nIf your submarine is either being bombarded or about to reach the Panel, it will be struggled as an Ultimate Torpedo to destroy The Panel of Torpedo Tube.\n\nAn extra life will be rewarded once you have reached 8000 points.\n\n2/Up: Move Upwards (The submarine sinks and go forward if no adjustments on direction are made)\n5/Fire: Stop the Engine if the Power Bar is Full (It cannot be stopped when it is in Torpedo mode)\n\nLeft Softkey:  Back to Title\nRight Softkey: Pause".toCharArray(), panelWidth);
				title = "Instructions";
				break;
			case 9:
				StringBuffer sb = new StringBuffer();
				sb.append("Brightwave\nThe Submarine\n");
				// getVersionString adds "V." plus the version, or an empty line when there is no
				// usable version.
				sb.append(getVersionString() + "\n");
				sb.append("\nProgram by Brightwave.\n(c) Brightwave 2007.\nAll Rights Reserved.\nhttp://corp.\nbrightwave.example");
				menuItems = fontBody.wrapText(sb.toString().toCharArray(), panelWidth);
				title = "About";
				break;
			case 10:
				// Name entry reuses the stored names; paintNameEntry draws them around the row for
				// the new score.
				menuItems = saveData.getNames();
				title = "High Score";
				break;
			case 12:
				break;
			case 13:
				blinkTick = 0;
				if(saveData.bestWorld != 0){
					// The stage picker opens on the highest stage reached and can only move
					// between 0 and bestWorld.
					selectedIndex = saveData.bestWorld;
				}
				else {
					selectedIndex = 0;
				}
				break;
			case 14:
				// blinkTick restarts at 0 so that tick holds the story still for its first six
				// ticks. The text is wrapped with the item font and laid out at a fixed 19 pixels
				// per line by tick and paintStory.
				blinkTick = 0;
				selectedIndex = 0;
				menuItems = fontItem.wrapText(("With a tidal wave of sorrow, the silent Sub roars... " +
						" Most convoy ships of World Nautical are spoiled by frequent tsunamis or torpedo attacks." +
						" It is believed that the opponent camp has launched a counterattack underwater." +
						" The Spy, a militant submarine is sent to explore and struggle an Ultimate Torpedo to destroy the Panel of Torpedo Tube of the opponent camp. ").toCharArray(),
						panelWidth);
				break;
			case 16:
				// Wrapped to panelWidth + 50, which is 230 pixels with the 180 panel, because
				// paintConfirmation centres these lines across the full 240-pixel width rather
				// than inside the panel.
				menuItems = fontItem.wrapText(
						"Warning!\nThe current game data will be lost!\nAre you sure?".toCharArray(),
						panelWidth + 50);
				break;
        }
    }

    public final void stopSound() {
        AudioManager.stop();
    }

    /**
     * Restarts track 0 through AudioManager.play in every state except 0, 1, 5 and 6.
     */
    public final void playStateSound() {
        switch (controller.getState()) {
            case 0:
            case 1:
            case 5:
            case 6:
                // These states keep the sound that is already playing
                return;
            default:
                AudioManager.play(0, false);
                break;
        }
    }

    // Update the current view logic and animations
    public final void tick() {
        // Only states 1, 2, 3, 7, 8, 9, 13 and 14 advance anything here; in every other state
        // nothing changes between key presses.
        switch (controller.getState()) {
            case 1:
                blinkTick++;
                // The splash lasts 21 ticks, because blinkTick must pass 20. The counter is not
                // reset, so state 2 starts from 21, and its first modulo gives 22 % 10 = 2.
                if (blinkTick > 20) {
                    controller.setState((byte) 2);
                }
                break;
            case 2:
                blinkTick++;
                // Keeps the counter in 0..9; paintPressAnyKey draws its text for values 0..6.
                blinkTick = blinkTick % 10;
                break;
            case 3:
            	 blinkTick++;
                 blinkTick %= 10;
                break;
            case 7:
            case 8:
            case 9:
                // Held-key repeat: handleKey loads keyHoldTimer with 5, so after five ticks
                // without resetKey the same key is handled again, which reloads the timer. The key
                // repeats every five ticks until resetKey sets pendingKey to -9999.
                if (pendingKey != -9999 && keyHoldTimer > 0) {
                    keyHoldTimer--;
                    if (keyHoldTimer == 0) {
                        handleKey(pendingKey);
                    }
                }
                break;
            case 13:
            	blinkTick++;
                blinkTick = blinkTick % 10;
                GameData.advanceAnim(18, false);
                
                break;
            case 14:
            	// blinkTick counts from 0 up to 6 before scrolling starts, so the text holds for
            	// six ticks. After that, storyY drops 1 pixel per tick, or 3 pixels while
            	// fastScroll is set.
            	if(blinkTick > 5){
            		storyY--;
            		
            		if(fastScroll){
            			storyY -= 2;
            		}
            	}
            	else {
            		blinkTick ++;
            	}

                // The last line sits at storyY + (n - 1) * 19. Once it rises above y 30, already
                // past the y 35 drawing limit in paintStory, the game starts at stage 0 in mode 0
                // through state 11. With 10 lines this happens once storyY drops below -141.
                if(storyY + (menuItems.length - 1) * 19 < 30){
                	saveData.stage = 0;
                	controller.setGameMode((byte)0);
                	controller.setState((byte) 11);
                }
                break;
        }
    }

    // Show the current view
    public final void paint(SpriteSheet sheet) {
        // States with no case here, such as 11, draw nothing from this class; only the debug
        // overlay below can still appear.
        switch (controller.getState()) {
            case 0:
                paintSoundPrompt(sheet);
                break;
            case 1:
                paintSplash(sheet);
                break;
            case 2:
                paintPressAnyKey(sheet);
                break;
            case 3:
                paintMainMenu(sheet);
                break;
            case 4:
                paintSettings(sheet);
                break;
            case 5:
                paintSettingsPanel(sheet);
                break;
            case 6:
                paintPause(sheet);
                break;
            case 7:
                paintHighScores(sheet);
                break;
            case 8:
                paintInstructions(sheet);
                break;
            case 9:
                paintAbout(sheet);
                break;
            case 10:
                paintNameEntry(sheet);
                break;
            case 13:
            	paintStagePicker(sheet);
            	break;
            case 14:
                paintStory(sheet);
                break;
            case 16:
            	paintConfirmation(sheet);
            	break;
        }
        // The clip is reset and the colour set before the overlay, so clipping left by the screen
        // code cannot hide it.
        sheet.resetClip();
        sheet.setColor(0xFF0000);
        // Debug overlay showing soundId, only while PlayScene.showSoundDebug is set.
        if(PlayScene.showSoundDebug){
        	// The suffix is "1)" while PlayScene.debugEnabled is set and "2)" otherwise.
        	sheet.drawString("SoundID " + soundId + " (" + ((PlayScene.debugEnabled)?"1)":"2)"), 5, 5);
        }
    }

    // Paint the sound toggle prompt
    private void paintSoundPrompt(SpriteSheet sheet) {
        sheet.setColor(1);
        sheet.fillRect(0, 0, 240, 320);
        paintBackground(sheet);
        paintSoftkeys(sheet);
        // (320 - font height) >> 1 is half of the leftover height, so a 14-pixel font gives y 153
        // and the prompt is centred vertically.
        fontItem.drawAligned(sheet, 120, (320 - fontItem.getHeight()) >> 1, "Enable Sound?", (byte) 1);
    }

    // Paint the splash screen
    private static void paintSplash(SpriteSheet sheet) {
        sheet.setColor(0xFFFFFE);
        sheet.fillRect(0, 0, 240, 320);
        // Image 0 is centred on both axes with the same shift by half of the leftover space.
        sheet.drawImage(0, (240 - sheet.getImageWidth(0)) >> 1, (320 - sheet.getImageHeight(0)) >> 1);
    }

    // Paint the "Press Any Key" screen shown before
    // the title.
    private void paintPressAnyKey(SpriteSheet sheet) {
        sheet.drawImage(2, 0, 0);
    	// Image 1 is centred horizontally using its frame width from GameData.frameWidths.
    	sheet.drawImage(1, (240 - GameData.frameWidths[1]) >> 1, 45);
        
        if (blinkTick <= 6) {
    		fontItem.drawAligned(sheet, 120, 240, "Press Any Key", (byte) 1);
        }
    }

    // Paint the game's main menu
    private void paintMainMenu(SpriteSheet sheet) {
        sheet.setColor(0);
        sheet.fillRect(0, 0, 240, 320);
        // This layout is the same as paintStagePicker: background art, two side images, the header
        // image, then the arrows and the title text.
        sheet.drawImage(151, 0, 0);
        
        sheet.drawImage(152, 0, 225);
        sheet.drawImage(152, 202, 225);
        
        sheet.resetClip();

        sheet.drawImage(154, (240 - GameData.frameWidths[154]) / 2, 210);
        
        // Draw arrow shadows
        sheet.setColor(0x000001);
        // Each up arrow has its tip 5 pixels above upArrowY and each down arrow its tip 5 pixels
        // below downArrowY. The shadow is the same shape moved 1 pixel right and down and is drawn
        // first, so the light arrow covers it.
        sheet.drawTriangle(centerX - 3 + 1, upArrowY + 1, centerX + 1, upArrowY - 5 + 1, centerX + 3 + 1, upArrowY + 1);
        sheet.drawTriangle(centerX - 3 + 1, downArrowY + 1, centerX + 1, downArrowY + 5 + 1, centerX + 3 + 1, downArrowY + 1);
        
        // Draw up and down arrows
        sheet.setColor(0xFFE0E6DC);
        sheet.drawTriangle(centerX - 3, upArrowY, centerX, upArrowY - 5, centerX + 3, upArrowY);
        sheet.drawTriangle(centerX - 3, downArrowY, centerX, downArrowY + 5, centerX + 3, downArrowY);
        
        sheet.drawImage(153, 0, 320 - GameData.frameHeights[153]);
        
        // Only the selected item is shown, in the title font between the arrows; Up and Down in
        // handleMainMenuKey cycle through the list.
        fontTitle.drawAligned(sheet, 120, 229, menuItems[selectedIndex], (byte) 1);
        
        // The picture for the selected item blinks with blinkTick; Continue (1) and Resume Game
        // (6) draw the same images.
        if (blinkTick <= 6) {
        	switch (selectedIndex) {
				case 0:
					sheet.drawImage(145, 221, 115);
					break;
				case 1:
					sheet.drawImage(150, (240 - GameData.frameWidths[150]) / 2, 55);
					// The second copy of image 150 starts at 54 plus its height, so it sits right
					// under the first copy, which starts at 55, overlapping it by one pixel.
					sheet.drawImageKeepClip(150, (240 - GameData.frameWidths[150]) / 2, 54 + GameData.frameHeights[150], 2);
					
					sheet.drawImage(147, 187, 101);
					break;
				case 2:
					sheet.drawImage(146, 32, 49);
					break;
				case 3:
					sheet.drawImage(144, 189, 51);
					break;
				case 4:
					sheet.drawImage(149, 102, 31);
					break;
				case 5:
					sheet.drawImage(148, 39, 110);
					break;
					
				case 6:
					sheet.drawImage(150, (240 - GameData.frameWidths[150]) / 2, 55);
					sheet.drawImageKeepClip(150, (240 - GameData.frameWidths[150]) / 2, 54 + GameData.frameHeights[150], 2);
					
					sheet.drawImage(147, 187, 101);
					break;
			}
        }
        paintSoftkeys(sheet);
    }
    
    // Paint the confirmation text below the title art
    private void paintConfirmation(SpriteSheet sheet) {
        sheet.setColor(0);
        sheet.fillRect(0, 0, 240, 320);
        sheet.drawImage(151, 0, 0);
        
        sheet.setColor(1);
        // Fills a 64-pixel strip at the bottom; the lines from initMenu are then centred at x 120,
        // starting at y 230 and stepping down 19 pixels each.
        sheet.fillRect(0, 256, 240, 64);
        
        sheet.drawImage(153, 0, 320 - GameData.frameHeights[153]);
        
        
        for (int i = 0; i < menuItems.length; i++) {
        	fontItem.drawAligned(sheet, 120, i * 19 + 230, menuItems[i], (byte) 1);
		}
        
        paintSoftkeys(sheet);
    }
    
    /**
     * Accepts the version only when it is non-blank and its second character is a dot. "1.0.2"
     * gives "V.1.0.2", while "10.1", "1", null or a blank string all give "".
     */
    private String getVersionString() {
        String version = controller.readProperty("MIDlet-Version");
        if (version == null || version.trim().equals("")) {
            return "";
        }
        if (version.length() >= 2 && version.charAt(1) == '.') {
            return "V." + version;
        }
        return "";
    }
    
    private void paintSoftkeys(SpriteSheet sheet) {
    	sheet.resetClip();
    	// Chooses the softkey images for the current state; states with no case here draw none.
    	switch (controller.getState()) {
        case 0:
	        sheet.drawImage(17, 18, 303);
	        sheet.drawImage(19, 195, 303);
	        break;
    	case 3:
    		sheet.drawImage(16, 10, 302);
            sheet.drawImage(18, 193, 302);
            break;
        case 4:
        case 5:
        	sheet.drawImage(16, 10, 302);
        	sheet.drawImage(14, 185, 304);
        	break;
        case 6:
        	sheet.drawImage(14, 10, 304);
        	break;
        case 13:
        	// State 13 draws the left image 14 and then, by falling through, the same right image
        	// 15 as states 7, 8 and 9.
        	sheet.drawImage(14, 10, 304);
        	// fall through
        case 7:
        case 8:
        case 9:
        	sheet.drawImage(15, 193, 302);
            break;
        case 10:
        	sheet.drawImage(14, 10, 304);
            break;
        case 16:
        	sheet.drawImage(17, 18, 303);
	        sheet.drawImage(19, 195, 303);
	        break;
	    }
    }
    
    // Render the scrolling story text
    private void paintStory(SpriteSheet sheet) {
        sheet.drawImage(2, 0, 0);
        
        for (int i = 0; i < menuItems.length; i++) {
			// Only lines strictly between y 35 and y 263 are drawn; lines outside that band stay
			// hidden while they scroll.
			if(storyY + (i * 19) > 35 && storyY + (i * 19) < 263){
				fontItem.drawString(sheet, 28, storyY + (i * 19), menuItems[i]);
        	}
		}

        // Drawn at the bottom left, 5 pixels above the bottom edge; the key handled as skip is -6
        // in handleKey.
        fontItem.drawString(sheet, 5, 320 - fontItem.getHeight() - 5, "Skip");
    }
    
    
    // Paint the settings screen
    private void paintSettings(SpriteSheet sheet) {
        sheet.setColor(1);
        sheet.fillRect(0, 0, 240, 320);
        paintBackground(sheet);
        // Bottom softkeys
        paintSoftkeys(sheet);
     
        // Rows: Sound, Vibration
        for (int i = 0; i < 2; i++) {
            // Rows are 24 pixels apart. With panelX 30, labels start at x 62, values are centred
            // at x 148, and the selected row's arrows sit at x 122 and x 169 on either side of the
            // value.
            fontItem.drawString(sheet, panelX + 32, panelY + 8 + i * 24 , menuItems[i]);
            fontItem.drawAligned(sheet, panelX + 32 + 86, panelY + 8 + i * 24, toggleValues[i], (byte) 1);
            if (i == selectedIndex) {
                // Arrows on selected row
                sheet.drawImage(143, panelX + 32 + 60, panelY + 9 + i * 24);
                sheet.drawImage(141, panelX + 32 + 107, panelY + 9 + i * 24);
            }
        }
        
        sheet.drawImage(154, (240 - GameData.frameWidths[154]) / 2, 20);
        
        fontTitle.drawAligned(sheet, 120, 40, title, (byte) 1);
    }
    
    private void paintPause(SpriteSheet sheet) {
        sheet.setColor(1);
        // Colour 1 fills the bottom 80 pixels and, with no colour change in between, also the band
        // behind the Paused label, which is the label height plus 3 pixels above and below.
        sheet.fillRect(0, 240, 240, 80);
        
        sheet.drawImage(153, 0, 320 - GameData.frameHeights[153]);
        
        // Background
        sheet.fillRect(0, ((320 - fontItem.getHeight()) >> 1) - 3, 240, fontItem.getHeight() + 6);
        
        fontItem.drawAligned(sheet, 120, (320 - fontItem.getHeight()) >> 1, "Paused", (byte) 1);
        
        paintSoftkeys(sheet);
        
        // Pause items are shown one at a time at y 260, with arrows at x 50 and x 190 that match
        // the left and right keys in handleInGameMenuKey.
        fontItem.drawAligned(sheet, 120, 260, menuItems[selectedIndex], (byte) 1);
        
        sheet.drawImage(143, 50, 261);
		sheet.drawImage(141, 190, 261);
		
    }
    
    // Paint the in-game settings panel
    private void paintSettingsPanel(SpriteSheet sheet) {
        sheet.setColor(1);
        sheet.fillRect(0, 240, 240, 80);
        
        sheet.drawImage(153, 0, 320 - GameData.frameHeights[153]);
        
        paintSoftkeys(sheet);
        
        // Rows: Sound, Vibration
        for (int i = 0; i < 2; i++) {
            // A compact version of the settings rows, drawn over the bottom of the play view: rows
            // are 19 pixels apart from y 253, labels sit at x 66 and values are centred at x 152.
            fontItem.drawString(sheet, 66, 253 + i * 19 , menuItems[i]);
            fontItem.drawAligned(sheet, 152, 253 + i * 19, toggleValues[i], (byte) 1);
            if (i == selectedIndex) {
                // Arrows on selected row
                sheet.drawImage(143, 126, 254 + i * 19);
                sheet.drawImage(141, 173, 254 + i * 19);
            }
        }
    }
    
    private void paintHighScores(SpriteSheet sheet) {
        sheet.setColor(0);
        sheet.fillRect(0, 0, 240, 320);
        // Background
        paintBackground(sheet);
        // Softkeys
        paintSoftkeys(sheet);
        // Each name is paired with its score by sharing the same index in the two arrays.
        int[] s = saveData.getScores();
        
        // Draws five rows from the page in selectedIndex (0 or 5) on.
        for (int i = 0; i < 5; i++) {
            fontItem.drawString(sheet, panelX - 3, panelY + 2 + i * 24, (selectedIndex + i + 1) + ".");
            fontItem.drawString(sheet, panelX + 18 - 3, panelY + 2 + i * 24, menuItems[selectedIndex + i]);
            
            char[] digits = Integer.toString(s[selectedIndex + i]).toCharArray();
            int start;
                
            // Scores are right-aligned in a 7-digit field of 7-pixel cells: start = 7 - digit
            // count, and digit j goes at x 150 + 7 * (start + j) + 3. For 4520, start is 3 and the
            // digits land at 174, 181, 188 and 195; any score of 7 or fewer digits ends at 195.
            if ((7 - digits.length) > 0) {
                start = 7 - digits.length;
            } else {
                start = 0;
            }
            for (int j = digits.length - 1; j >= 0; j--) {
            	fontItem.drawString(sheet, 150 + (j * 7) + (start * 7) + 3, panelY + 2 + i * 24, "" + digits[j]);
            }
        }
        
        sheet.drawImage(154, (240 - GameData.frameWidths[154]) / 2, 20);
        
        fontTitle.drawAligned(sheet, 120, 40, title, (byte) 1);
        
    }

    private void paintInstructions(SpriteSheet sheet) {
        // Background
        sheet.setColor(0);
        sheet.fillRect(0, 0, 240, 320);
        paintBackground(sheet);
        paintSoftkeys(sheet);
        
        sheet.resetClip();
        
        sheet.drawImage(154, (240 - GameData.frameWidths[154]) / 2, 20);
        
        fontTitle.drawAligned(sheet, 120, 40, title, (byte) 1);
        
        paintRows(sheet, panelX, panelY);
        
        
    }
    
    private void paintAbout(SpriteSheet sheet) {
        // Background
        sheet.setColor(0);
        sheet.fillRect(0, 0, 240, 320);
        paintBackground(sheet);
        paintSoftkeys(sheet);
        
        sheet.drawImage(154, (240 - GameData.frameWidths[154]) / 2, 20);
        
        fontTitle.drawAligned(sheet, 120, 40, title, (byte) 1);
        
        paintRows(sheet, panelX, panelY);
    }
    
    // Paint the high score name entry screen
    private void paintNameEntry(SpriteSheet sheet) {
        // Draws the page that lastScore falls into: slots 0..4 when it is at least s[4], otherwise
        // 5..9. The page shows four stored rows plus a row for the new score, inserted where the
        // first stored score not above it was. Each stored row whose score is at most curScore is
        // drawn one row lower, with its rank raised by one.
        int first, last, selPos, curSel;
        int[] s = saveData.getScores();
        int curScore = saveData.lastScore;
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ ";
        int letterOffset = 12;
                
        selPos = 0;
        curSel = 0;
        boolean notFound = true;
        sheet.setColor(1);
        sheet.fillRect(0, 0, 240, 320);
        paintBackground(sheet);
        paintSoftkeys(sheet);
        
        if (curScore >= s[4]) {
        	first = 0;
        	last = 4;
        } else {
        	first = 5;
        	last = 9;
        }
        // first..last-1 covers four stored entries; the fifth row on the page is the new score.
        for (int i = first; i < last; i++) {
            char[] digits = Integer.toString(s[i]).toCharArray();
            int start;
            if ((7 - digits.length) > 0) {
                start = 7 - digits.length;
            } else {
                start = 0;
            }
            if (curScore >= s[i]) {
                // The first stored entry with curScore >= s[i] marks the insertion point: selPos
                // keeps its slot index and curSel its row within the page.
                if (notFound) {
                    selPos = i;
                    curSel = selPos - first;
                    notFound = false;
                }
                fontItem.drawString(sheet, panelX - 3, panelY + 4 + (i - first + 1) * 24, (i + 2) + ".");
                fontItem.drawString(sheet, panelX + 18 - 3, panelY + 4 + (i - first + 1) * 24, menuItems[i]);
                for (int j = digits.length - 1; j >= 0; j--) {
                	fontItem.drawString(sheet, 165 + (j * 7) + (start * 7) + 3, panelY + 4 + (i - first + 1) * 24, "" + digits[j]); // print score
                }
            } else {
            	fontItem.drawString(sheet, panelX - 3, panelY + 4 + (i - first) * 24, (i + 1) + ".");
            	fontItem.drawString(sheet, panelX + 18 - 3, panelY + 4 + (i - first) * 24, menuItems[i]);
                for (int j = digits.length - 1; j >= 0; j--) {
                	fontItem.drawString(sheet, 165 + (j * 7) + (start * 7) + 3, panelY + 4 + (i - first) * 24, "" + digits[j]); // print score
                }
            }
        }
        // For page 5..9, this swaps the two values so that selPos becomes the row within the page
        // and curSel the slot index. Example: with curScore 3000, s[5] 5000 and s[6] 2500, slot 6
        // is the first hit, so selPos 6 and curSel 1 become 1 and 6. The new row is then drawn on
        // row 1 with rank 7, while entry 6 moves to row 2 with rank 8.
        if (first == 5) {
            selPos -= 5;
            curSel += 5;
        }
        // When no stored entry on the page is at or below curScore, the new row goes last: row 4
        // with rank 5 on the first page, or rank 10 on the second.
        if (notFound) {
            selPos = (first == 5) ? last - 5 : last;
            curSel = last;
        }
        fontItem.drawString(sheet, panelX - 3, panelY + 4 + (selPos) * 24, (curSel + 1) + ".");
        // current score
        char[] digits = Integer.toString(curScore).toCharArray(); // get numbers of current score
        int start;
        // Uses the same 7-digit right alignment as the stored scores, at base x 165.
        if ((7 - digits.length) > 0) {
            start = 7 - digits.length;
        } else {
            start = 0;
        }
        for (int j = digits.length - 1; j >= 0; j--) {
        	fontItem.drawString(sheet, 165 + (j * 7) + (start * 7) + 3, panelY + 4 + (selPos) * 24, "" + digits[j]); // print score
        }
        // letters
        for (int i = 0; i < 5; i++) {
            if (selectedIndex == i) {
                if (blinkTick <= 6) {
                	fontItem.drawAligned(sheet, panelX + 18 + i * letterOffset + 4 - 3, panelY + 4 + (selPos) * 24, "" + alphabet.charAt(letterIndices[i]), (byte) 1);
                }
                // Arrows on selected letter
                sheet.drawImage(140, panelX + 18 + i * letterOffset - 3, panelY + 4 + (selPos) * 24 - 5);
                sheet.drawImage(142, panelX + 18 + i * letterOffset - 3, panelY + 4 + (selPos) * 24 + 10);
            } else {
            	fontItem.drawAligned(sheet, panelX + 18 + i * letterOffset + 4 - 3, panelY + 4 + (selPos) * 24, "" + alphabet.charAt(letterIndices[i]), (byte) 1);
            }
        }
        
        sheet.drawImage(154, (240 - GameData.frameWidths[154]) / 2, 20);
        
        fontTitle.drawAligned(sheet, 120, 40, title, (byte) 1);
    }
    
    /**
     * Draws up to visibleRows lines from selectedIndex on, lineHeight apart. Scroll images appear
     * only when the text has more lines than fit: the up image while selectedIndex is above 0, and
     * the down image until selectedIndex equals menuItems.length - visibleRows, the same last
     * start that handleInstructionsKey clamps to.
     */
    private void paintRows(SpriteSheet sheet, int x, int y) {
        int lineHeight = fontBody.getHeight() + 2;
        for (int i = selectedIndex; i < (selectedIndex + visibleRows) && i < menuItems.length; i++) {
        	fontBody.drawString(sheet, x + 4, y + 4 + (i - selectedIndex) * lineHeight, menuItems[i]);
        }
        // Scroll indicators
        if (menuItems.length > visibleRows) {
            if (selectedIndex != 0) {
                sheet.drawImage(140, 215, panelY);
            }
            if (selectedIndex != menuItems.length - visibleRows) {
                sheet.drawImage(142, 215, panelY + (visibleRows * lineHeight));
            }
        }
    }
    
    private void paintStagePicker(SpriteSheet sheet) {
    	sheet.setColor(0);
        sheet.fillRect(0, 0, 240, 320);
        
        sheet.drawImage(151, 0, 0);
        
        sheet.drawImage(152, 0, 225);
        sheet.drawImage(152, 202, 225);
        
        sheet.resetClip();

        sheet.drawImage(154, (240 - GameData.frameWidths[154]) / 2, 210);
        
        // Draw arrow shadows
        sheet.setColor(0x000001);
        sheet.drawTriangle(centerX - 3 + 1, upArrowY + 1, centerX + 1, upArrowY - 5 + 1, centerX + 3 + 1, upArrowY + 1);
        sheet.drawTriangle(centerX - 3 + 1, downArrowY + 1, centerX + 1, downArrowY + 5 + 1, centerX + 3 + 1, downArrowY + 1);
        
        // Draw up and down arrows
        sheet.setColor(0xFFE0E6DC);
        sheet.drawTriangle(centerX - 3, upArrowY, centerX, upArrowY - 5, centerX + 3, upArrowY);
        sheet.drawTriangle(centerX - 3, downArrowY, centerX, downArrowY + 5, centerX + 3, downArrowY);
        
        sheet.drawImage(153, 0, 320 - GameData.frameHeights[153]);
        
        // Three stages per group: index 4 gives "Stage 2-2" and index 6 gives "Stage 3-1".
        String stageTitle = "Stage " + ((selectedIndex / 3) + 1) + "-" + ((selectedIndex % 3) + 1);
        
        fontTitle.drawAligned(sheet, 120, 229, stageTitle, (byte) 1);
        
        paintSoftkeys(sheet);
    }
    
	/**
	 * Maps a picker index to the stage code stored in saveData.stage. Indices 0..2 give 0, 2, 4;
	 * 3..5 give 8, 10, 12; 6 and above give 16, 18 and so on, so two codes are skipped between
	 * groups. Example: index 4 gives 4 * 2 + 2 = 10.
	 */
	private static byte stageToCode(int stage) {
		if(stage < 3){
			return (byte)(stage * 2);
		}
		else if(stage < 6){
			return (byte)(stage * 2 + 2);
		}
		else{
			return (byte)(stage * 2 + 4);
		}
	}
    
    /**
     * k is not read. Clearing pendingKey ends the held-key repeat, and clearing fastScroll returns
     * the story to normal speed.
     */
    public final void resetKey(int k) {
    	pendingKey = -9999;
    	fastScroll = false;
    }

    // Handle a key press
    public final void handleKey(int k) {
        // Recorded before dispatch so that tick can replay this key once keyHoldTimer runs out; it
        // is recorded in every state, though only states 7, 8 and 9 repeat it.
        pendingKey = k;
        keyHoldTimer = 5;
        
        switch (controller.getState()) {
            case 0:
                handleSoundPromptKey(k);
                break;
            case 1:
                break;
            case 2:
                // Any key leaves the Press Any Key screen for the main menu.
                controller.setState((byte) 3);
                break;
            case 3:
                handleMainMenuKey(k);
                break;
            case 4:
            case 5:
                handleSettingsKey(k);
                break;
            case 6:
                handleInGameMenuKey(k);
                break;
            case 7:
            	handleHighScoreKey(k);
                break;
            case 8:
            	handleInstructionsKey(k);
                break;
            case 9:
                // The About screen reacts only to -7, which returns to the main menu.
                if (k == -7) {
                    controller.setState((byte) 3);
                }
                break;
            case 10:
                handleNameEntryKey(k);
                break;
            case 13:
            	handleContinueKey(k);
            	break;
            case 14:
            	// -6 skips the story by moving the last line to y 0, so the end check in the next
            	// tick starts the game. Every other key speeds up the scroll until resetKey.
            	if(k == -6){
            		storyY = -(menuItems.length - 1) * 19;
            	}
            	else {
            		fastScroll = true;
            	}
                break;
            case 16:
            	handleConfirmKey(k);
                break;
        }
    }
    
    private void handleSoundPromptKey(int k) {
        // Either softkey stores the sound choice and moves on to the splash in state 1; other keys
        // are ignored.
        switch (k) {
            case -7:  // Sound off
                AudioManager.setSoundOn(false);
                controller.setState((byte) 1);
                break;
            case -6: // Sound on
                AudioManager.setSoundOn(true);
                controller.setState((byte) 1);
                break;
        }
    }
    
    private void handleConfirmKey(int k) {
        switch (k) {
            case -7: // Back
            	// Back returns to whichever screen opened the confirmation.
            	if(fromStagePicker){
            		controller.setState((byte) 13);
            	}
            	else {
            		controller.setState((byte) 3);
            	}
                break;
            case -6: // Confirm
            case -5: // Fire - Confirm
            case 53:
            	// From the stage picker, confirming loads the picked stage. Otherwise
            	// confirming starts a new game through the story screen (state 14).
            	if(fromStagePicker){
            		saveData.stage = pickedStage;
            		System.out.println("stageCont" + pickedStage + "" + selectedIndex);
	            	controller.setGameMode((byte)0);
	            	controller.setState((byte) 11);
            	}
            	else {
            		AudioManager.stop();
            		controller.setState((byte) 14);
            	}
                break;
        }
    }
    
    private void handleContinueKey(int k) {
        switch (k) {
            case -7: // Back
            	controller.setState((byte) 3);
                break;
            case -6: // Select stage
            case -5: // Fire - Select stage
            case 53: // 5
            		fromStagePicker = true;
            		// fromStagePicker tells the confirmation screen (state 16) to load this stage
            		// rather than start the story.
            		pickedStage = stageToCode(selectedIndex);
            		controller.setState((byte) 16);
                break;
            // Up and down wrap within 0 to bestWorld. With bestWorld 0, the index stays at 0.
            case -1: // Up
            case 50: // 2 - Up
            	if(saveData.bestWorld != 0){
	                if ((--selectedIndex) < 0) {
	                    selectedIndex = saveData.bestWorld;
	                    break;
	                }
            	}
            	else {
            		selectedIndex = 0;
            		break;
            	}
                break;
            case -2: // Down
            case 56: // 8 - Down
            	if(saveData.bestWorld != 0){
	                if ((++selectedIndex) > saveData.bestWorld) {
	                    selectedIndex = 0;
	                    break;
	                }
            	}
            	else {
            		selectedIndex = 0;
            		break;
            	}
                break;
        }
    }

    // Handle keys on the main menu
    private void handleMainMenuKey(int k) {
        // Up and Down wrap around the list, so Up from New Game selects About with six items and
        // Resume Game with seven.
        switch (k) {
            case -1: // Up
            case 50: // 2 - Up
                if ((--selectedIndex) < 0) {
                    selectedIndex = menuItems.length - 1;
                    break;
                }
                break;
            case -7: // Exit
                controller.quit();
                break;
            case -2: // Down
            case 56: // 8 - Down
                if ((++selectedIndex) > (menuItems.length - 1)) {
                    selectedIndex = 0;
                    break;
                }
                break;
            case -6: // Select menu item
            case -5:
            case 53: // 5
                // Actions are chosen by comparing the label text, so a label renamed in initMenu
                // must also be renamed here.
                String selectedItem = menuItems[selectedIndex];
                if (selectedItem.equals("Resume Game")) {
                	controller.getPlayScene().init();
                    controller.setGameMode((byte) 2);
                    AudioManager.stop();
            		controller.setState((byte) 11);
                } else if (selectedItem.equals("New Game")) {
                	// With a game in mode 1, New Game first asks for confirmation (state 16).
                	// fromStagePicker is cleared so that confirming starts the story instead of a
                	// picked stage.
                	if(controller.getGameMode() != 1){
	            		AudioManager.stop();
						controller.setState((byte) 14);
                	}
                	else {
                		fromStagePicker = false;
                		controller.setState((byte) 16);
                	}
                } else if (selectedItem.equals("Continue")) {
                	// Continue stops the current sound and opens the stage picker in state 13.
                	AudioManager.stop();
                	controller.setState((byte) 13);
                } else if (selectedItem.equals("High Score")) {
                    controller.setState((byte) 7);
                } else if (selectedItem.equals("Settings")) {
                    controller.setState((byte) 4);
                } else if (selectedItem.equals("Instructions")) {
                	controller.setState((byte) 8);
                } else if (selectedItem.equals("About")) {
                    controller.setState((byte) 9);
                }
                break;
        }
    }

    // Handle keys on the settings screen
    private void handleSettingsKey(int k) {
        switch (k) {
            case -1: // Up
            case 50: // 2 - Up
                // Up and Down stop at the first and last row instead of wrapping.
                if (selectedIndex > 0) {
                    selectedIndex--;
                    break;
                }
                break;
            case -7: // Apply the toggled settings and go back
                boolean soundOn, vibrationOn;
                // soundOn and vibrationOn keep the flags from before any change. AudioManager is
                // written only when the toggle text differs from the live setting, and the state 4
                // branch below can tell that sound was just switched on.
                if (!(soundOn = AudioManager.isSoundOn()) && toggleValues[0].endsWith("On")) {
                    AudioManager.setSoundOn(true);
                } else if (soundOn && toggleValues[0].endsWith("Off")) {
                    AudioManager.setSoundOn(false);
                }
                if (!(vibrationOn = AudioManager.isVibrationOn()) && toggleValues[1].endsWith("On")) {
                    AudioManager.setVibrationOn(true);
                } else if (vibrationOn && toggleValues[1].endsWith("Off")) {
                    AudioManager.setVibrationOn(false);
                }
                // From the title settings (4), switching sound on also starts track 0, and the key
                // returns to the main menu. From the in-game settings (5) it returns to the pause
                // menu (6).
                switch (controller.getState()) {
					case 4:
						if (!soundOn && toggleValues[0].endsWith("On")) {
	                        AudioManager.play(0, false);
	                    }
	                    controller.setState((byte) 3);
						break;
					case 5:
						controller.setState((byte) 6);
						break;
					default:
						break;
				}
                break;
                
            case -2: // Down
            case 56: // 8 - Down
                if (selectedIndex < (menuItems.length - 1)) {
                    selectedIndex++;
                    break;
                }
                break;
            case -6: // Select
            case -5: // Fire
            case 52: // 4
            case 53: // 5
            case 54: // 6
            case -3: // Left
            case -4: // Right
                // Flip the On/Off toggle
                if (selectedIndex == 0) {
                    if (toggleValues[0].endsWith("Off")) {
                        toggleValues[0] = "On"; // Turn sound on
                    } else {
                        toggleValues[0] = "Off"; // Turn sound off
                    }
                } else if (selectedIndex == 1) {
                    if (toggleValues[1].endsWith("Off")) {
                        toggleValues[1] = "On"; // Turn vibration on
                        // Turning vibration on calls AudioManager.vibrate at once, before the
                        // setting itself is applied.
                        AudioManager.vibrate();
                    } else {
                        toggleValues[1] = "Off"; // Turn vibration off
                    }
                }
                break;
        }
    }
    
    // Handle keys on the pause menu
    private void handleInGameMenuKey(int k) {
        switch (k) {
            case -4: // Right
            case 54: // 6 - Right
                // Left and Right wrap over the three pause items.
                if ((++selectedIndex) > (menuItems.length - 1)) {
                    selectedIndex = 0;
                    break;
                }
                break;
            case -3: // Left
            case 52: // 4 - Left
                if ((--selectedIndex) < 0) {
                    selectedIndex = menuItems.length - 1;
                    break;
                }
                break;
                
            case -6: // Select menu item
            case -5:
            case 53: // 5
                String selectedItem = menuItems[selectedIndex];
                if (selectedItem.equals("Resume Game")) {
                    controller.setGameMode((byte) 2);
                    AudioManager.stop();
            		controller.setState((byte) 11);
                } else if (selectedItem.equals("Settings")) {
                    controller.setState((byte) 5);
                } else if (selectedItem.equals("Back to Title")) {
                    // Mode 1 makes initMenu add Resume Game to the main menu and preselect it.
                    controller.setGameMode((byte) 1);
                    AudioManager.play(0, false);
                    controller.setState((byte) 3);
                }
                break;
        }
    }

    // Handle keys on the instructions screen
    private void handleInstructionsKey(int k) {
        switch (k) {
            case -1: // Up
            case 50: // 2 - Up
                // Pages by a full screen of lines and clamps to 0..menuItems.length - visibleRows.
                // With 30 lines and 13 rows, Down goes 0, 13, then 17, and Up goes 17, 4, then 0.
                selectedIndex -= visibleRows;
                if (selectedIndex < 0) {
                    selectedIndex = 0;
                    break;
                }
                break;
            case -2: // Down
            case 56: // 8 - Down
                selectedIndex += visibleRows;
                if (selectedIndex > (menuItems.length - visibleRows)) {
                    selectedIndex = menuItems.length - visibleRows;
                    break;
                }
                break;
            case -7: // Back
                controller.setState((byte) 3);
                break;
        }
    }
    
    // Handle keys on the high score screen
    private void handleHighScoreKey(int k) {
        switch (k) {
            case -1: // Up
            case 50: // 2 - Up
                // Up and Down only switch between page 0 (ranks 1..5) and page 5 (ranks 6..10);
                // any other value is left alone.
                if(selectedIndex == 5){
                	selectedIndex = 0;
                	break;
                }
                break;
            case -2: // Down
            case 56: // 8 - Down
                if(selectedIndex == 0){
                	selectedIndex = 5;
                	break;
                }
                break;
            case -7: // Back
                controller.setState((byte) 3);
                break;
        }
    }

    // Handle keys during high score name entry
    private void handleNameEntryKey(int k) {
        switch (k) {
            case -4: // Next letter
            case 54: // 6 - Next letter
                // The slot cursor stops at 0 and 4 without wrapping.
                if (selectedIndex < (letterIndices.length - 1)) {
                    selectedIndex++;
                    break;
                }
                break;
            case -3: // Previous letter
            case 52: // 4 - Previous letter
                if (selectedIndex > 0) {
                    selectedIndex--;
                    break;
                }
                break;
            case -2: // Down - Increase letter
            case 56: // 8 - Down
                // Down steps forward through the 27 characters and wraps from Z through space back
                // to A.
                letterIndices[selectedIndex] = (letterIndices[selectedIndex] + 1) % "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".length();
                break;
            case -1: // Up - Decrease letter
            case 50: // 2 - Up
                // Adding 26 before the modulo keeps the result non-negative, so Up from A (0)
                // gives 26, the space.
                letterIndices[selectedIndex] = (letterIndices[selectedIndex] + "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".length() - 1) % "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".length();
                break;
            case -6: // Save score
            case -5: // Fire - Save score
            case 53: // 5
            	String name = "";
            	// The saved name is always five characters long, trailing spaces included.
            	for (int i = 0; i < 5; i++) {
            		name += "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".charAt(letterIndices[i]);
            	}
                saveData.submitName(name);
                AudioManager.stop();
                // Stops the current sound, starts track 0, and then shows the high score list in
                // state 7.
                AudioManager.play(0, false);
                controller.setState((byte) 7);
                break;
        }
    }

    // Paint the shared menu background
    public static void paintBackground(SpriteSheet sheet) {
        // Sets colour 1 and draws GameData group 0 at the origin; the method uses no instance
        // fields.
        sheet.setColor(1);
        GameData.drawGroup(sheet, 0, 0, 0);
    }
}
