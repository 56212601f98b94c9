/*
 * Main menu screen whose flags pick what paint draws: showContentPage, showAbout and showSettings
 * select a page, and the main list is drawn otherwise. dialogShown, confirmingReset, syncing,
 * syncDoneShown and isSettingMsg decide which keys reach the canvas and whether its dialog is
 * painted. handleKey moves selections with -1 and -2 and acts on -5; onSoftKey handles -6 and -7
 * to leave pages or close dialogs. update polls GameCanvas.scoreSynced to end a score sync started
 * from settings, and it steps a colour fade. setup must run before painting, since it computes the
 * settings geometry and loads every string through loadStrings.
 */
package com.al.ANTM9;

import com.al.bpgamedev.BaseScreen;
import com.al.bpgamedev.util.GameInputListener;
import com.al.bpgamedev.util.MenuEntry;
import com.al.bpgamedev.util.TextResources;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class MainMenu extends BaseScreen implements GameInputListener
{
	public static String screenName = "MainMenu" ;

	/**
	 * Menu panel x and y; the box drawn by drawMainMenu starts here and is MENU_SIZE wide.
	 */
	private static final int[] MENU_ORIGIN =		{5, 60};
	private static final int[] MENU_SIZE =			{230, 200};
	/**
	 * Only used in the constructor to centre the dialog geometry.
	 */
	private static final int[] DIALOG_SIZE =		{220, 200};

	/**
	 * Captured once at construction, so later changes to PopupPanel.bounds[1] do not move the
	 * content list.
	 */
	private int listAnchorY = PopupPanel.bounds[1];
	private int addHeight = 15;
	/**
	 * Top and bottom y of the band holding the menu items; each item gets (260 - 90) / menuNumber
	 * pixels, e.g. 34 with 5 items and 28 with 6.
	 */
	private int[] menuBounds = { 90, 260 };

	/**
	 * Item count. The last index is treated as quit and menuNumber - 2 as the billing entry; with
	 * 5 items index 3 is matched first as the content page, so the billing branch is reached only
	 * when loadStrings raises this to 6.
	 */
	private byte menuNumber = 5;

	
	/**
	 * handleKey acts on select only while this is 0, and nothing in this class changes it.
	 */
	private int state = 0;
	private int forecolor = 0xff;
	private int forecolor2 = 0xff8040;

	// current colour and the colour it is fading towards
	private int color1 = 0xff;
	private int color2 = 0xff8040;
	private int tickCount = 0;
	/**
	 * Ticks per fade step: update adds a third of the colour difference each tick, and on the
	 * third tick color1 snaps to color2 and the target flips.
	 */
	private int frequency = 3;

	private String title;
	private String reset;
	private String[] contentTitles;
	private String[] contentTexts;
	
	private boolean showContentPage = false;
	private boolean showSelectedContentPage = false;
	private int contentSelected = 0;
	private int rowContentHeight;
	private String[] selectedLyric;
	/**
	 * Index of the first of the eight titles drawn by drawContent.
	 */
	private int contentStartLine = 0;
	private int lyricStartLine = 0;
	private String titleAbout;
	private String about;
	private String settings;
	/**
	 * Indexed by setting id; column 0 is shown when the setting is on and column 1 when it is off.
	 * Row 5, column 0 also titles the reset dialog.
	 */
	private String[][] settingItem = new String[6][2];
	/**
	 * Maps each settings row to the setting id that handleKey and drawSettings act on. Ids 3 and 4
	 * are handled there but not listed here.
	 */
	private int[] settingIds = { 0, 1, 2, 5 };
	
	private boolean showAbout = false;
	private String[] allLines;
	private int aboutTextStartLine = 0;
	/**
	 * Number of about-text rows that fit in the dialog height; it caps how far the about page
	 * scrolls.
	 */
	private int aboutLength = 0;
	
	private static final int COORDINATE_SIZE = 2;
	private int[] dialogSize = new int[COORDINATE_SIZE];
	private int[] dialogAnchor = new int[COORDINATE_SIZE];
	
	private boolean showSettings = false;
	private int[] settingsOrigin = { 0, 0 };
	private int itemLength;
	private int[] dialogLength = { 218, 0 };
	private int highlightWidth;
	/**
	 * Selected row on the settings page, an index into settingIds.
	 */
	private int selected = 0;

	/**
	 * Picks row 0 or 1 of menuItemStrings and the first-run branch when item 0 is selected.
	 */
	private boolean isFirstTime = false;
	private int mainMenuSelection = 0;
	private String menuTitle;
	/**
	 * Row 1 differs from row 0 only in slot 0, which loadStrings fills with ITEM[5].
	 */
	private String[][] menuItemStrings = new String[2][5];
	
	private boolean dialogShown = false;
	private boolean confirmingReset = false;
	/**
	 * Returned by getProgress; this class never changes it, so it stays 0.
	 */
	private int progress = 0;
	/**
	 * Index 0 titles the sync dialog, 1 is its in-progress text and 2 its completion text.
	 */
	private String[] confirmData = new String[4];
	private boolean syncing = false;
	private boolean syncDoneShown = false;
	private String version;
	/**
	 * Nothing in this class sets this; while it is true, handleKey passes only up and down to the
	 * canvas.
	 */
	private boolean isSettingMsg = false;
	
	
	public MainMenu(String backgroundImage,
			String smallBallImage, String bigBallImage,
			String fontImage, boolean firstShow) {
		super(screenName);
		
		// Row pitch for every list here: font height plus the popup line padding plus 2.
		rowContentHeight = GameCanvas.getFont().getHeight() + PopupPanel.linePadding + 2;
		this.isFirstTime = firstShow;
		
		// Centres the dialog. On a 240x320 screen the anchor is (10, 60). The height works out to
		// DIALOG_SIZE[1] - 15 = 185 whatever the anchor, because the anchor terms cancel.
		dialogAnchor[0] = (getWidth() - DIALOG_SIZE[0]) / 2;
		dialogAnchor[1] = (getHeight() - DIALOG_SIZE[1]) / 2;
		dialogSize[0] = DIALOG_SIZE[0] - 10;
		dialogSize[1] = DIALOG_SIZE[1] + dialogAnchor[1] - 5 - (dialogAnchor[1] + 10);
		aboutLength = PopupPanel.rowsFitting(dialogSize[1]);
	}
	
	public final void setup() {
		// Without a user id (-1) only the first two ids, sound and vibration, are listed;
		// otherwise all four entries of settingIds are.
		itemLength = GameCanvas.userId == -1 ? 2 : settingIds.length;
		// Settings box height: one row per item plus 28 pixels of margin.
		dialogLength[1] = rowContentHeight * itemLength + 28;
		settingsOrigin[0] = PopupPanel.popupOrigin[0];
		settingsOrigin[1] = PopupPanel.bounds[1];
		highlightWidth = dialogLength[0] - 18;
		
		loadStrings();
		// Clears a sync result left from earlier, so update does not show the sync-done dialog on
		// entry.
		GameCanvas.scoreSynced = false;
	}
	
	/**
	 * Reads every display string from the "menu1" resource. On IOException the remaining fields
	 * keep their previous values, and close is skipped.
	 */
	public final void loadStrings(){
	
		TextResources textresources = getCanvas().getMidlet().getTextResources();
		try {
			textresources.open("menu1");
			
			title = textresources.get("TITLE");
			reset = textresources.get("RESET");
			
			contentTitles = new String[] { textresources.get("OPTIONS[0]"), textresources.get("OPTIONS[1]"),
					textresources.get("OPTIONS[2]"), textresources.get("OPTIONS[3]"),
					textresources.get("OPTIONS[4]"), textresources.get("OPTIONS[5]"),
					textresources.get("OPTIONS[9]"), textresources.get("OPTIONS[11]") };
			
			// Only CONTENT[3] has its line markers turned into newlines before wrapping.
			contentTexts = new String[] { textresources.get("CONTENT[0]"),
					textresources.get("CONTENT[1]"),
					textresources.get("CONTENT[2]"),
					GameCanvas.replaceAll(textresources.get("CONTENT[3]"),
						GameCanvas.lineText, GameCanvas.newline),
					textresources.get("CONTENT[5]"),
					textresources.get("CONTENT[6]"),
					textresources.get("CONTENT[10]"),
					textresources.get("CONTENT[12]") };
			
			titleAbout = textresources.get("ABOUT_TITLE");
			about = GameCanvas.replaceAll(textresources.get("ABOUT"),
					GameCanvas.lineText, GameCanvas.newline);
			
			settings = textresources.get("SETTINGS_TITLE");
			for (int i = 0; i < settingItem.length; i++) {
				for (int j = 0; j < settingItem[i].length; j++) {
					settingItem[i][j] = textresources.get("SETTINGS[" + i + "][" + j + "]");
				}
			}
			
			menuTitle = textresources.get("MENU");
			
			// Without billing ready the menu grows to six slots: slots 0-3 use ITEM[j], slot 4
			// (menuNumber - 2, the billing branch) gets ITEM[6], and ITEM[4] moves to slot 5, the
			// quit slot.
			if(!BillingScene.isBillingReady())
			{
				menuNumber = 6;
				
				menuItemStrings = new String[2][6];
				
				for (int i = 0, j; i < menuItemStrings.length; i++) 
				{
					for (j = 0; j < menuItemStrings[i].length; j++) 
					{
						if(j == 4)
							menuItemStrings[i][j] = textresources.get("ITEM[6]");
						else if(j == 5)
							menuItemStrings[i][j] = textresources.get("ITEM[4]");
						else if(i == 1 && j == 0)
							menuItemStrings[i][j] = textresources.get("ITEM[5]");
						else
							menuItemStrings[i][j] = textresources.get("ITEM[" + j + "]");
					}
				}
			}
			else
			{
				for (int i = 0; i < menuItemStrings.length; i++) 
				{
					for (int j = 0; j < menuItemStrings[i].length; j++) 
					{
						if(i == 1 && j == 0)
							menuItemStrings[i][j] = textresources.get("ITEM[5]");
						else
							menuItemStrings[i][j] = textresources.get("ITEM[" + j + "]");
					}
				}
			}
			for (int i = 0; i < confirmData.length; i++)
				confirmData[i] = textresources.get("S[" + i + "]");
			
			version = textresources.get("VER");
	
			textresources.close();
		} catch (IOException err) {
		}
	}

	/**
	 * Nulls the string tables and dialog geometry so they can be collected, then asks for a
	 * garbage collection. paint and handleKey dereference several of these fields.
	 */
	public final void releaseStrings() {
		selectedLyric = null;
		allLines = null;
		dialogSize = null;
		dialogAnchor = null;
		title = null;
		reset = null;
		for (int i = 0; i < contentTitles.length; i++) {
			contentTitles[i] = null;
		}
		contentTitles = null;

		for (int i = 0; i < contentTexts.length; i++) {
			contentTexts[i] = null;
		}
		contentTexts = null;
		titleAbout = null;
		about = null;
		settings = null;

		for (int i = 0; i < settingItem.length; i++) {
			for (int j = 0; j < settingItem[i].length; j++) {
				settingItem[i][j] = null;
			}
		}
		settingItem = null;

		for (int i = 0; i < confirmData.length; i++)
			confirmData[i] = null;
		confirmData = null;
		System.gc();
	}
	
	
	/**
	 * Routes a "Login" entry carrying packed login data, and removes this screen when the router
	 * returns 1. Offline it then routes a score-sync message; online it runs the canvas's pending
	 * entry if one exists. Any exception is only printed.
	 */
	public final void startLogin(boolean internet)
	{
		try 
        {
        	byte[][] outLocalVar = {MenuEntry.createLoginData(true)};

        	MenuEntry menuEntry = new MenuEntry(1, "Login", MenuEntry.pack(outLocalVar), null);
    		
        	byte selectedStatus = MessageRouter.route(menuEntry, this, getCanvas());
    		if (selectedStatus == 1)
        		getCanvas().removeScreen(getName());
        	
    		if(!internet)
    			MessageRouter.route(GameCanvas.buildScoreSyncMessage(), this, getCanvas());
    		else if(((GameCanvas) getCanvas()).getPendingEntry() != null)
				((GameCanvas)getCanvas()).runPendingEntry();
            
        } catch (Exception exl) {
            exl.printStackTrace();
        }
	}
	
	public final void refresh() {
	}
	
	public final void handleKey(int keyCode, long time) 
	{
		// While a dialog or the reset confirmation is up, and the sync-done dialog is not, select
		// closes it (running resetToMain if it was the reset), and every key goes to the canvas
		// and stops here so the menu underneath does not move.
		if((dialogShown || confirmingReset) && !syncDoneShown)
		{
			if(keyCode == -5)
			{
				dialogShown = false;
				
				((GameCanvas)getCanvas()).setSoftKeys(GameCanvas.menuLabel, null);
				((GameCanvas)getCanvas()).clearDialog();
				
				if(confirmingReset)
				{
					confirmingReset = false;
					resetToMain();
				}
			}
			
    		((GameCanvas)getCanvas()).handleKey(keyCode, time);
    		return;
		}

		if (isSettingMsg)
		{
			if(keyCode == -1 || keyCode == -2)
				((GameCanvas)getCanvas()).handleKey(keyCode, time);
			
			return;
		}
		
		if (showContentPage || showAbout || showSettings || isSettingMsg)
		{
			if (showContentPage) 
			{
				switch (keyCode) 
				{
				case -1:
					// Up on the title list stops at 0 and scrolls the window up when the selection
					// rises above it.
					if (!showSelectedContentPage) 
					{
						if (contentSelected == 0) 
						{
							contentSelected = (contentSelected) ;
						} else {
							contentSelected = (contentSelected - 1);
						}
						if (contentStartLine > contentSelected)
							contentStartLine--;
					}
					else
						if (lyricStartLine > 0)
							lyricStartLine--;
					break;
				case -2:
					if (!showSelectedContentPage) 
					{
						if (contentSelected == contentTitles.length - 1) {
							contentSelected = (contentTitles.length - 1);
						} else {
							contentSelected = (contentSelected + 1);
						}
						// Scrolls once the selection is eight rows below the window start,
						// matching the eight rows drawn; e.g. start 0 and selected 8 makes start
						// 1.
						if (contentSelected - contentStartLine >= 8)
							(contentStartLine)++;
					}
					else
					 {
						// Scrolls the opened text only while rows remain below the visible area.
						if (lyricStartLine
								+ PopupPanel.rowsFitting(PopupPanel.bounds[3]) < selectedLyric.length)
							(lyricStartLine)++;
					}
					break;
				case -5:
					if (!showSelectedContentPage) 
					{
						showSelectedContentPage = true;
						selectedLyric = GameCanvas.getFont().wrap(
								contentTexts[contentSelected],
								PopupPanel.bounds[2] - GameCanvas.cjkCharWidth - 5 - 10);
						lyricStartLine = 0;
						refresh();
						((GameCanvas)getCanvas()).setSoftKeys(GameCanvas.menuLabel, GameCanvas.backLabel);
					}
					break;
				default:
					break;
				}
			}
			else if (showAbout) {
				if (keyCode == -1) 
				{
					if (aboutTextStartLine == 0) 
					{
						aboutTextStartLine = 0;
					} else {
						aboutTextStartLine = (aboutTextStartLine - 1);
					}
				} 
				else if (keyCode == -2
						&& aboutLength < allLines.length) 
				{
					if (aboutTextStartLine == allLines.length
							- aboutLength) {
						aboutTextStartLine = allLines.length - aboutLength;
					} else {
						aboutTextStartLine = aboutTextStartLine + 1;
					}
				}
			}
			else if (showSettings && !syncing && !syncDoneShown) {
				switch (keyCode) {
				case -5: 
					// Dispatches on the setting id, not the row, so the order of settingIds sets
					// what each row does.
					switch (settingIds[selected])
					{
					case 0:
							((GameCanvas)getCanvas()).setSoundOn(!GameCanvas.soundOn);
							// Turning sound off stops the player; turning it on restarts the
							// looping music.
							if(!GameCanvas.soundOn)
								getCanvas().getMidlet().getSoundPlayer().stop();
							else
								getCanvas().getMidlet().getSoundPlayer().playMusic("/antm_loop.mid");
							
						break;
					case 1:
							((GameCanvas)getCanvas()).setVibrationOn(!GameCanvas.vibrationOn);
						break;
					// Shows the sync dialog, saves scores, hides the soft keys and routes the sync
					// message; update finishes the exchange once GameCanvas.scoreSynced turns
					// true.
					case 2:
						((GameCanvas)getCanvas()).setDialog(confirmData[0], confirmData[1]);
						
						syncing = true;
						GameCanvas.saveScores();
						
						((GameCanvas)getCanvas()).setSoftKeys(null, null);
						
						MessageRouter.route(GameCanvas.buildScoreSyncMessage(), this, getCanvas());
						break;
					case 3:
						((GameCanvas)getCanvas()).setSmsOn(!GameCanvas.smsOn);
						
						((GameCanvas)getCanvas()).setSoftKeys(null, null);
						((GameCanvas)getCanvas()).showConfirm(this, 1, GameCanvas.smsOn, true);
						// Puts the screen in dialog mode, so the next keys go to the confirmation
						// dialog.
						dialogShown = true;
						break;
					case 4:
						((GameCanvas)getCanvas()).setIvrOn(!GameCanvas.ivrOn);
						
						((GameCanvas)getCanvas()).setSoftKeys(null, null);
						((GameCanvas)getCanvas()).showConfirm(this, 2, GameCanvas.ivrOn, true);
						dialogShown = true;
						break;
					case 5:
						// Yes on the left soft key, or select, confirms through the dialog branch
						// above, which calls resetToMain; No cancels in onSoftKey.
						confirmingReset = true;
						
						((GameCanvas)getCanvas()).setSoftKeys(GameCanvas.yesLabel, GameCanvas.noLabel);
						((GameCanvas)getCanvas()).setDialog(settingItem[5][0], reset);
						break;
					default:
						break;
					}
					break;
				case -2:
					// Clamped to the rows shown, 0 to itemLength - 1.
					selected = (selected == itemLength - 1 ? itemLength - 1 : selected + 1);
					break;
				case -1:
					selected = (selected == 0 ? 0 : selected - 1);
					break;
				default:
					break;
				}
			}
		}
		else 
		{
				if (keyCode == -5) 
				{
					if (state == 0) {
						if (mainMenuSelection == 0)
						{
							try {
								
								// On first run this starts the loop music. It then asks for a
								// nickname if there is no user id, resets to the avatar room if no
								// difficulty is set, and logs in otherwise.
								if (isFirstTime) {
									getCanvas().getMidlet().getSoundPlayer().play("/antm_loop.mid", GameCanvas.soundOn, 100, -1);
									if (GameCanvas.userId == -1) 
									{
										((GameCanvas)getCanvas()).onMessageAlt(MenuEntry.create("Nick Name"));
									}
									else if(PetStats.getDifficulty() == -1)
										resetToMain();
									else
										startLogin(false);
									
								} else {
									// Later runs resume the saved screen if there is one, else
									// route a "Tama" entry and remove this menu when the router
									// returns 1.
									if(((GameCanvas)getCanvas()).hasSavedScreen())
									{
										((GameCanvas)getCanvas()).resumeSavedScreen();
										getCanvas().removeScreen(getName());
									}
									else
									{
										byte statusA = MessageRouter.route(
											MenuEntry.create("Tama"),
									      		this, getCanvas());
									
										if (statusA == 1)	getCanvas().removeScreen(getName());
									}
								}
							} catch (Exception err) {
							}
						}
						else if (mainMenuSelection == menuNumber - 1) 
						{
							((ANTM9MIDlet) getCanvas().getMidlet()).quit();
						} else if (mainMenuSelection == 3) {
							showContentPage = true;
							((GameCanvas)getCanvas()).setSoftKeys(GameCanvas.menuLabel, null);
							
						} else if (mainMenuSelection == 2) {
							((GameCanvas)getCanvas()).setSoftKeys(GameCanvas.menuLabel, null);
							showAbout = true;
							GameCanvas.getFont().setStyle(1);
							// About text is the version label, the MIDlet-Version property and the
							// about body, wrapped in font style 1; the style returns to 3
							// afterwards.
							allLines = GameCanvas.getFont().wrap(
									version
									+ getCanvas().getMidlet().getAppProperty("MIDlet-Version")
									+ about,
									PopupPanel.bounds[2] - 20 - GameCanvas.cjkCharWidth);
							GameCanvas.getFont().setStyle(3);
							
						} else if (mainMenuSelection == 1) 
						{
							showSettings = true;
							((GameCanvas)getCanvas()).setSoftKeys(GameCanvas.menuLabel, null);
							
						} else if (mainMenuSelection == menuNumber - 2)
						{
							((GameCanvas)getCanvas()).onMessageAlt(MenuEntry.create("billing"));
							((GameCanvas)getCanvas()).removeScreen(getName());
							// Returns right after removing this screen, so nothing else runs on
							// it.
							return;
						}
					}
				}
				else if (keyCode == -1) 
				{
					if (mainMenuSelection >= 1) 
						mainMenuSelection--;
				}
				else if (keyCode == -2) 
				{
					// Keeps the selection within 0 to menuNumber - 1; with 5 items it increments
					// only up to 4.
					if (mainMenuSelection <= menuNumber - 2) 
						mainMenuSelection++;
				}
		}
		
	}
	
	/**
	 * Discards the saved screen and removes this menu, clears the avatar id to -1, and opens the
	 * avatar room page with its request flag set.
	 */
	private void resetToMain()
	{
		((GameCanvas)getCanvas()).discardSavedScreen();
		
		getCanvas().removeScreen(getName());
		
		((GameCanvas)getCanvas()).setAvatarId(-1);
		((GameCanvas)getCanvas()).onMessageAlt(AvatarRoom.buildPage());
		((GameCanvas)getCanvas()).setAvatarPageRequested(true);
	}

	protected final void onSoftKey(int keyCode, String label) {
		// Soft keys -6 and -7 act on a confirmation first: for the reset, -7 cancels and -6
		// confirms by replaying select; for other dialogs, -7 closes them.
		if (!syncDoneShown && !syncing && (dialogShown || confirmingReset || isSettingMsg))
		{
			if(confirmingReset)
			{
				if (keyCode == -7) {
					confirmingReset = false;
					
					((GameCanvas)getCanvas()).setSoftKeys(GameCanvas.menuLabel, null);
					((GameCanvas)getCanvas()).clearDialog();
					return;
				}
				else if(keyCode == -6) 
				{
					handleKey(-5, 1L);
					return;
				}
			}
			else if(dialogShown && keyCode == -7)
			{
				dialogShown = false;
				
				((GameCanvas)getCanvas()).clearDialog();
				((GameCanvas)getCanvas()).setSoftKeys(GameCanvas.menuLabel, null);
			}
		}
		else if (keyCode == -7) {
			if (showContentPage && showSelectedContentPage) {
				lyricStartLine = 0;
				showSelectedContentPage = false;
				((GameCanvas)getCanvas()).setSoftKeys(GameCanvas.menuLabel, null);
				return;
			}
			if (syncDoneShown) {
				syncDoneShown = false;
				dialogShown = false;
				((GameCanvas)getCanvas()).setSoftKeys(GameCanvas.menuLabel, null);
				
				return;
			}
		} else if (keyCode == -6
				&& (showContentPage || showSelectedContentPage || showAbout || showSettings)
				&& !syncDoneShown && !syncing) 
		{
			((GameCanvas)getCanvas()).setSoftKeys(null, null);

			if(showSettings)
			{
				((GameCanvas)getCanvas()).clearDialog();
				GameCanvas.recordStore.save();
			}
			
			showAbout = false;
			showSettings = false;
			selected = 0;
			showContentPage = false;
			showSelectedContentPage = false;
			contentSelected = 0;
			contentStartLine = 0;
			aboutTextStartLine = 0;
		}
		
	}

	public final void update() {
		// Consumes the sync flag once: shows the completion text with an OK key and ends syncing.
		// syncDoneShown keeps the settings keys blocked until -7 closes it.
		if (GameCanvas.scoreSynced) {
			
			GameCanvas.scoreSynced = false;
			
			syncing = false;
			((GameCanvas)getCanvas()).setDialog(confirmData[0],
					confirmData[2]);
			((GameCanvas)getCanvas()).setSoftKeys(null, GameCanvas.okLabel);
			syncDoneShown = true;
			dialogShown = true;
		}

		tickCount++;
		if (tickCount == frequency) {
			tickCount = 0;
			color1 = color2;
			if (color1 == forecolor) {
				color2 = forecolor2;
			} else {
				color2 = forecolor;
			}
		} else {
			if (color2 == forecolor)
				color1 += (color2 - forecolor2) / frequency;
			else
				color1 += (color2 - forecolor) / frequency;
		}
	}

	/**
	 * Pages draw over a black fill; the dialog overlay and then the soft keys are painted last, so
	 * they sit on top.
	 */
	public final void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (showContentPage)
			drawContent(g);
		else if (showAbout)
			drawAbout(g);
		else if (showSettings)
			drawSettings(g);
		else
			drawMainMenu(g);
		
		if (dialogShown || confirmingReset || syncing || isSettingMsg)
        	((GameCanvas)getCanvas()).paintDialog(g);
		
		((GameCanvas)getCanvas()).paintSoftKeys(g);
	}

	private void drawSettings(Graphics g) {
			
		((GameCanvas)getCanvas()).paintBackground(g);

		GameCanvas.getTextBox().drawTitle(g, settings);

		int rowX = settingsOrigin[0] + 4 + 2;
		// The highlight bar follows the selected row: bounds[1] + rowContentHeight * selected + 2.
		int rowTopY = PopupPanel.bounds[1] + rowContentHeight
				* selected + 2;
		g.setColor(PopupPanel.colorPopup);
		g.fillRect(rowX, rowTopY,
				highlightWidth + 5, rowContentHeight);
		
		
		int j = 0, settingState = 0;
		for (j = 0; j < itemLength; j++) {
			settingState = 0;
			if (settingIds[j] == 0)
			{
				if(!GameCanvas.soundOn)
					settingState = 1;
			}
			else if (settingIds[j] == 1)
			{
				if(!GameCanvas.vibrationOn)
					settingState = 1;
			}
			else if (settingIds[j] == 3)
			{
				if(!GameCanvas.smsOn)
					settingState = 1;
			}
			else if (settingIds[j] == 4)
			{
				if(!GameCanvas.ivrOn)
					settingState = 1;
			}

			// Shows column 1 of the setting's labels when that toggle is off; ids 2 and 5 always
			// show column 0.
			String[] itemText = {settingItem[settingIds[j]][settingState]};
			int itemWidth = GameCanvas.getFont().stringWidth(itemText[0]);
			int itemX = (getWidth() - itemWidth) / 2;
			int itemY = PopupPanel.bounds[1] + rowContentHeight
					* j + (PopupPanel.linePadding + 2) / 2;
			PopupPanel.drawScrollListOn(g, itemText, 0, new int[] { itemX,
					itemY}, new int[] { dialogLength[0] - 8,
					rowContentHeight });
		}

	}

	private void drawMainMenu(Graphics g) 
	{
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		
		((GameCanvas)getCanvas()).paintBackground(g);
		
		GameCanvas.getFont().setColor(GameCanvas.progressColors[1]);

		int leftSpacing = ((getWidth() - GameCanvas.getFont().stringWidth(menuTitle)) / 2);
		int topSpacing = ((GameCanvas)getCanvas()).getDialogBottom();
		GameCanvas.getFont().drawString(g, menuTitle, leftSpacing, topSpacing, 20);
		
		// Panel spans the item band plus one row above and below: y = 90 - rowContentHeight,
		// height 170 + 2 * rowContentHeight.
		PopupPanel.drawButton(g, PopupPanel.colorScheme,
				MENU_ORIGIN[0], menuBounds[0] - rowContentHeight,
				MENU_SIZE[0], menuBounds[1] - menuBounds[0] + rowContentHeight * 2);
		
		// Centres text in each item slot; with 5 items and a 14-pixel font, (34 - 14) / 2 = 10.
		// Item j then sits at 90 + 10 + 34 * j.
		int textY = ((menuBounds[1] - menuBounds[0]) / menuNumber - GameCanvas.getFont().getHeight()) / 2;
		int selectedX = MENU_ORIGIN[0] + 5;
		int selectedY;
		
		for (int j = 0; j < menuNumber; j++) 
		{
			if (j == mainMenuSelection) 
			{
				g.setColor(PopupPanel.colorPopup);
				selectedY = menuBounds[0] + textY
						+ (menuBounds[1] - menuBounds[0]) / menuNumber * j - rowContentHeight / 2 + GameCanvas.getFont().getHeight() / 2;
				
				GameCanvas.getFont().setColor(GameCanvas.progressColors[0]);
				g.fillRoundRect(selectedX + 1, selectedY,
						MENU_SIZE[0] - 10 - 2, rowContentHeight, 3, 3);
			}
			else
				GameCanvas.getFont().setColor(GameCanvas.progressColors[0]);
		
			if(!isFirstTime)
			{
				// Each label is centred within the panel: x = (230 - 5 - width) / 2 + 5.
				GameCanvas.getFont().drawString(g,
					menuItemStrings[1][j],
					((MENU_SIZE[0]) - MENU_ORIGIN[0] - GameCanvas.getFont().stringWidth(
						menuItemStrings[1][j])) / 2
						+ MENU_ORIGIN[0],
					menuBounds[0] + textY
						+ (menuBounds[1] - menuBounds[0]) / menuNumber * j,
					20);
			}
			else
			{
				GameCanvas.getFont().drawString(g,
						menuItemStrings[0][j],
						((MENU_SIZE[0]) - MENU_ORIGIN[0] - GameCanvas.getFont().stringWidth(
							menuItemStrings[0][j])) / 2
							+ MENU_ORIGIN[0],
						menuBounds[0] + textY
							+ (menuBounds[1] - menuBounds[0]) / menuNumber * j,
						20);
			}
		}
	
	}

	private void drawAbout(Graphics g) {
		GameCanvas.getTextBox().drawTitle(g, titleAbout);
		PopupPanel.drawScrollListOn(g, allLines,
				aboutTextStartLine, new int[] {	PopupPanel.bounds[0],	PopupPanel.bounds[1]},
				new int[] { PopupPanel.bounds[2],	PopupPanel.bounds[3] });
		
		((GameCanvas)getCanvas()).paintBackground(g);
	}

	private void drawContent(Graphics g) {
		GameCanvas.getTextBox().drawTitle(g, title);

		// Draws up to eight numbered titles starting at contentStartLine, with numbers counting
		// from 1.
		for (int j = 0; j < Math.min(8, contentTitles.length); j++) {
			if (contentStartLine + j == contentSelected) 
			{
				int rowY = listAnchorY + 10 + j
						* rowContentHeight;
				
				GameCanvas.getFont().setColor(GameCanvas.progressColors[0]);
				g.setColor(PopupPanel.colorPopup);
				g.fillRect(PopupPanel.bounds[0] + 5 + 1,
						rowY - 2, PopupPanel.bounds[2] - 10 - 2, rowContentHeight);
				
			}
			else 
			{
				GameCanvas.getFont().setColor(GameCanvas.progressColors[0]);
			}
			int itemWidth = GameCanvas.getFont().stringWidth(
					(contentStartLine + j + 1) + ". "
							+ contentTitles[contentStartLine + j]);
			int itemX = (getWidth() - itemWidth) / 2;
			int itemY = listAnchorY + 10 + j
					* rowContentHeight;
			GameCanvas.getFont().drawString(g,
					(contentStartLine + j + 1) + ". "
							+ contentTitles[contentStartLine + j], itemX,
					itemY,
					20);
		}

		int scrollHeight = rowContentHeight * 8;

		// Scroll thumb: the track is eight rows tall and split evenly per title; with 8 titles and
		// 20-pixel rows the thumb is 20 pixels tall at y = 20 * contentSelected.
		int scrollLineY = contentSelected
				* (scrollHeight / contentTitles.length);
		int scrollLineHeight = scrollHeight
				/ contentTitles.length;

		g.setColor(0);
		g.fillRect(PopupPanel.bounds[0] + PopupPanel.bounds[2]
				- 5 - 5, listAnchorY
				+ 10, 5, scrollHeight);
		
		g.setColor(PopupPanel.scrollColor);
		g.fillRect(PopupPanel.bounds[0] + PopupPanel.bounds[2]
						- 5 - 5 + 1, listAnchorY + 10
						+ scrollLineY + 1, 3, scrollLineHeight
						- 2);

		// An opened text is drawn over the list with its own numbered title.
		if (showSelectedContentPage) {
			GameCanvas.getTextBox().drawTitle(g,
					(contentSelected+1) + ". "
							+ contentTitles[contentSelected]);
			PopupPanel.drawScrollListOn(g, selectedLyric, lyricStartLine,
					new int[] { PopupPanel.bounds[0], PopupPanel.bounds[1] },
					new int[] {  PopupPanel.bounds[2],PopupPanel.bounds[3] });
		}
		((GameCanvas)getCanvas()).paintBackground(g);
	}

	public final int getProgress()
	{
		return this.progress;
	}
}
