package com.al.ANTM9;

import com.al.bpgamedev.BaseScreen;
import com.al.bpgamedev.util.GameInputListener;
import com.al.bpgamedev.util.MenuEntry;
import com.al.bpgamedev.util.TextResources;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class MainMenu extends BaseScreen implements GameInputListener
{
	public static String screenName = "MainMenu" ;

	private int[] [] hanger = {
			{82, 164},	{56, 154},		{26, 133},		{35, 108},
			{63, 84},	{97, 89},		{121, 84},		{140, 108},
			{153, 133},	{132, 154}
		};

	private static final int[] MENU_ORIGIN =		{5, 60};
	private static final int[] MENU_SIZE =			{230, 200};
	private static final int[] DIALOG_SIZE =		{220, 200};

	private int listAnchorY = PopupPanel.bounds[1];
	private int addHeight = 15;
	private int[] menuBounds = { 90, 260 };

	private byte menuNumber = 5;

	
	private int state = 0;
	private int forecolor = 0xff;
	private int forecolor2 = 0xff8040;

	// current colour and the colour it is fading towards
	private int color1 = 0xff;
	private int color2 = 0xff8040;
	private int tickCount = 0;
	private int frequency = 3;

	private String title;
	private String reset;
	private String[] menuItem1;
	private String[] selectedContent;
	
	private boolean showContentPage = false;
	private boolean showSelectedContentPage = false;
	private int contentSelected = 0;
	private int rowContentHeight;
	private String[] selectedLyric;
	private int contentStartLine = 0;
	private int lyricStartLine = 0;
	private String titleAbout;
	private String about;
	private String settings;
	private String[][] settingItem = new String[6][2];
	private int[] continueGame = { 0, 1, 2, 5 };
	
	private boolean showAbout = false;
	private String[] allLines;
	private int aboutTextStartLine = 0;
	private int aboutLength = 0;
	
	private static final int COORDINATE_SIZE = 2;
	private int[] dialogSize = new int[COORDINATE_SIZE];
	private int[] dialogAnchor = new int[COORDINATE_SIZE];
	
	private boolean showSettings = false;
	private int[] settingsOrigin = { 0, 0 };
	private int itemLength;
	private int[] dialogLength = { 218, 0 };
	private int highlightWidth;
	private int selected = 0;

	private boolean isFirstTime = false;
	private int mainMenuSelection = 0;
	private String menuTitle;
	private String[][] menuItemStrings = new String[2][5];
	
	private boolean dialogShown = false;
	private boolean askClick = false;
	private int resultCode = 0;
	private String[] confirmData = new String[4];
	private boolean isReseting = false;
	private boolean isOkReset = false;
	private String version;
	private boolean isSettingMsg = false;
	
	
	public MainMenu(String sound,
			String sms, String ivr,
			String reset, boolean record) {
		super(screenName);
		
		int[][][] panelPoints = {	{{2, 0, 29, 29}, { 3,  38, 24, 25}},
									{{34, 0, 29, 29}, {36,  38, 24, 25}},
									{{65, 4, 30, 14}, {68,  44, 24, 11}},
									{{129, 5, 30, 14}, {132,  44, 23, 11}},
									{{161, 5, 30, 14}, {164,  44, 23, 11}},
									{{98, 0, 29, 29}, {100,  38, 24, 25}}
								};
		int[][] menuSize = {	{55,0,60,60},
								{115,0,68,68},
								{0,0,55,55}
							};
		int[][] hangerPoints = { {hanger[0][0], hanger[0][1]}, {hanger[2][0], hanger[2][1]},
				{hanger[4][0], hanger[4][1]}, {hanger[6][0], hanger[6][1]}, {hanger[8][0], hanger[8][1]} };
		byte[] menuPageA = { 0, 2, 4, 6, 8 };
		byte[] menuPageB = { 0, 2, 4, 6, 8 };
		int[] outerMargin = { 10, 50 };
		int[] innerMargin = { 4, 20 };
		
		rowContentHeight = GameDisplay.getFont().getHeight() + PopupPanel.lineHeight + 2;
		this.isFirstTime = record;
		
		dialogAnchor[0] = (getScreenWidth() - DIALOG_SIZE[0]) / 2;
		dialogAnchor[1] = (getScreenHeight() - DIALOG_SIZE[1]) / 2;
		dialogSize[0] = DIALOG_SIZE[0] - 10;
		dialogSize[1] = DIALOG_SIZE[1] + dialogAnchor[1] - 5 - (dialogAnchor[1] + 10);
		aboutLength = PopupPanel.rowsFitting(dialogSize[1]);
	}
	
	public final void init() {
		itemLength = GameDisplay.userId == -1 ? 2 : continueGame.length;
		dialogLength[1] = rowContentHeight * itemLength + 28;
		settingsOrigin[0] = PopupPanel.anchor[0];
		settingsOrigin[1] = PopupPanel.bounds[1];
		highlightWidth = dialogLength[0] - 18;
		
		loadStrings();
		GameDisplay.scoreSynced = false;
	}
	
	public final void loadStrings(){
	
		TextResources textresources = getDisplay().getMidlet().getTextResources();
		try {
			textresources.load("menu1");
			
			title = textresources.get("TITLE");
			reset = textresources.get("RESET");
			
			menuItem1 = new String[] { textresources.get("OPTIONS[0]"), textresources.get("OPTIONS[1]"),
					textresources.get("OPTIONS[2]"), textresources.get("OPTIONS[3]"),
					textresources.get("OPTIONS[4]"), textresources.get("OPTIONS[5]"),
					textresources.get("OPTIONS[9]"), textresources.get("OPTIONS[11]") };
			
			selectedContent = new String[] { textresources.get("CONTENT[0]"),
					textresources.get("CONTENT[1]"),
					textresources.get("CONTENT[2]"),
					GameDisplay.replaceAll(textresources.get("CONTENT[3]"),
						GameDisplay.lineText, GameDisplay.newline),
					textresources.get("CONTENT[5]"),
					textresources.get("CONTENT[6]"),
					textresources.get("CONTENT[10]"),
					textresources.get("CONTENT[12]") };
			
			titleAbout = textresources.get("ABOUT_TITLE");
			about = GameDisplay.replaceAll(textresources.get("ABOUT"),
					GameDisplay.lineText, GameDisplay.newline);
			
			settings = textresources.get("SETTINGS_TITLE");
			for (int i = 0; i < settingItem.length; i++) {
				for (int j = 0; j < settingItem[i].length; j++) {
					settingItem[i][j] = textresources.get("SETTINGS[" + i + "][" + j + "]");
				}
			}
			
			menuTitle = textresources.get("MENU");
			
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

	public final void releaseStrings() {
		selectedLyric = null;
		allLines = null;
		dialogSize = null;
		dialogAnchor = null;
		title = null;
		reset = null;
		for (int i = 0; i < menuItem1.length; i++) {
			menuItem1[i] = null;
		}
		menuItem1 = null;

		for (int i = 0; i < selectedContent.length; i++) {
			selectedContent[i] = null;
		}
		selectedContent = null;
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
	
	
	public final void startLogin(boolean internet)
	{
		try 
        {
        	byte[][] outLocalVar = {MenuEntry.createLoginData(true)};

        	MenuEntry menuEntry = new MenuEntry(1, "Login", MenuEntry.join(outLocalVar), null);
    		
        	byte selectedStatus = DialogRunner.run(menuEntry, this, getDisplay());
    		if (selectedStatus == 1)
        		getDisplay().removeScreen(getId());
        	
    		if(!internet)
    			DialogRunner.run(GameDisplay.buildScoreSyncMessage(), this, getDisplay());
    		else if(((GameDisplay) getDisplay()).getPendingEntry() != null)
				((GameDisplay)getDisplay()).runPendingEntry();
            
        } catch (Exception exl) {
            exl.printStackTrace();
        }
	}
	
	public final void refresh() {
		getScreenHeight();
	}
	
	public final void handleKey(int keyCode, long command) 
	{
		if((dialogShown || askClick) && !isOkReset)
		{
			if(keyCode == -5)
			{
				dialogShown = false;
				
				((GameDisplay)getDisplay()).setSoftKeys(GameDisplay.menuLabel, null);
				((GameDisplay)getDisplay()).clearDialog();
				
				if(askClick)
				{
					askClick = false;
					resetToMain();
				}
			}
			
    		((GameDisplay)getDisplay()).handleKey(keyCode, command);
    		return;
		}

		if (isSettingMsg)
		{
			if(keyCode == -1 || keyCode == -2)
				((GameDisplay)getDisplay()).handleKey(keyCode, command);
			
			return;
		}
		
		if (showContentPage || showAbout || showSettings || isSettingMsg)
		{
			if (showContentPage) 
			{
				switch (keyCode) 
				{
				case -1:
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
						if (contentSelected == menuItem1.length - 1) {
							contentSelected = (menuItem1.length - 1);
						} else {
							contentSelected = (contentSelected + 1);
						}
						if (contentSelected - contentStartLine >= 8)
							(contentStartLine)++;
					}
					else
					 {
						if (lyricStartLine
								+ PopupPanel.rowsFitting(PopupPanel.bounds[3]) < selectedLyric.length)
							(lyricStartLine)++;
					}
					break;
				case -5:
					if (!showSelectedContentPage) 
					{
						showSelectedContentPage = true;
						selectedLyric = GameDisplay.getFont().wrapText(
								selectedContent[contentSelected],
								PopupPanel.bounds[2] - GameDisplay.cjkCharWidth - 5 - 10);
						lyricStartLine = 0;
						refresh();
						((GameDisplay)getDisplay()).setSoftKeys(GameDisplay.menuLabel, GameDisplay.backLabel);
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
			else if (showSettings && !isReseting && !isOkReset) {
				switch (keyCode) {
				case -5: 
					switch (continueGame[selected])
					{
					case 0:
							((GameDisplay)getDisplay()).setSoundOn(!GameDisplay.soundOn);
							if(!GameDisplay.soundOn)
								getDisplay().getMidlet().getSoundPlayer().playMusic("/antm_loop.mid");
							
						break;
					case 1:
							((GameDisplay)getDisplay()).setVibrationOn(!GameDisplay.vibrationOn);
						break;
					case 2:
						((GameDisplay)getDisplay()).setDialog(confirmData[0], confirmData[1]);
						
						isReseting = true;
						GameDisplay.saveScores();
						
						((GameDisplay)getDisplay()).setSoftKeys(null, null);
						
						DialogRunner.run(GameDisplay.buildScoreSyncMessage(), this, getDisplay());
						break;
					case 3:
						((GameDisplay)getDisplay()).setSmsOn(!GameDisplay.smsOn);
						
						((GameDisplay)getDisplay()).setSoftKeys(null, null);
						((GameDisplay)getDisplay()).showConfirm(this, 1, GameDisplay.smsOn, true);
						dialogShown = true;
						break;
					case 4:
						((GameDisplay)getDisplay()).setIvrOn(!GameDisplay.ivrOn);
						
						((GameDisplay)getDisplay()).setSoftKeys(null, null);
						((GameDisplay)getDisplay()).showConfirm(this, 2, GameDisplay.ivrOn, true);
						dialogShown = true;
						break;
					case 5:
						askClick = true;
						
						((GameDisplay)getDisplay()).setSoftKeys(GameDisplay.yesLabel, GameDisplay.noLabel);
						((GameDisplay)getDisplay()).setDialog(settingItem[5][0], reset);
						break;
					default:
						break;
					}
					break;
				case -2:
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
								
								int statusData = 0;
								Object backupData = null;
								
								if (isFirstTime) {
									getDisplay().getMidlet().getSoundPlayer().playMusic("/antm_loop.mid");
									if (GameDisplay.userId == -1) 
									{
										((GameDisplay)getDisplay()).openEntry(MenuEntry.get("Nick Name"));
									}
									else if(GameProgress.getProgress() == -1)
										resetToMain();
									else
										startLogin(false);
									
								} else {
									if(((GameDisplay)getDisplay()).hasSavedGame())
									{
										((GameDisplay)getDisplay()).loadSavedGame();
										getDisplay().removeScreen(getId());
									}
									else
									{
										byte statusA = DialogRunner.run(
											MenuEntry.get("Tama"),
									      		this, getDisplay());
									
										if (statusA == 1)	getDisplay().removeScreen(getId());
									}
								}
							} catch (Exception err) {
							}
						}
						else if (mainMenuSelection == menuNumber - 1) 
						{
							((ANTM9MIDlet) getDisplay().getMidlet()).quit();
						} else if (mainMenuSelection == 3) {
							showContentPage = true;
							((GameDisplay)getDisplay()).setSoftKeys(GameDisplay.menuLabel, null);
							
						} else if (mainMenuSelection == 2) {
							((GameDisplay)getDisplay()).setSoftKeys(GameDisplay.menuLabel, null);
							showAbout = true;
							GameDisplay.getFont().setStyle(1);
							allLines = GameDisplay.getFont().wrapText(
									version
									+ ((MIDlet) getDisplay().getMidlet()).getAppProperty("MIDlet-Version")
									+ about,
									PopupPanel.bounds[2] - 20 - GameDisplay.cjkCharWidth);
							GameDisplay.getFont().setStyle(3);
							
						} else if (mainMenuSelection == 1) 
						{
							showSettings = true;
							((GameDisplay)getDisplay()).setSoftKeys(GameDisplay.menuLabel, null);
							
						} else if (mainMenuSelection == menuNumber - 2)
						{
							((GameDisplay)getDisplay()).openEntry(MenuEntry.get("billing"));
							((GameDisplay)getDisplay()).removeScreen(getId());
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
					if (mainMenuSelection <= menuNumber - 2) 
						mainMenuSelection++;
				}
		}
		
	}
	
	private void resetToMain()
	{
		((GameDisplay)getDisplay()).restoreScreen();
		
		getDisplay().removeScreen(getId());
		
		((GameDisplay)getDisplay()).setAvatarId(-1);
		((GameDisplay)getDisplay()).openEntry(AvatarMenu.getEntry());
		((GameDisplay)getDisplay()).setAvatarPageRequested(true);
	}

	protected final void handleCommand(int keyCode, String label) {
		if (!isOkReset && !isReseting && (dialogShown || askClick || isSettingMsg))
		{
			if(askClick)
			{
				if (keyCode == -7) {
					askClick = false;
					
					((GameDisplay)getDisplay()).setSoftKeys(GameDisplay.menuLabel, null);
					((GameDisplay)getDisplay()).clearDialog();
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
				
				((GameDisplay)getDisplay()).clearDialog();
				((GameDisplay)getDisplay()).setSoftKeys(GameDisplay.menuLabel, null);
			}
		}
		else if (keyCode == -7) {
			if (showContentPage && showSelectedContentPage) {
				lyricStartLine = 0;
				showSelectedContentPage = false;
				((GameDisplay)getDisplay()).setSoftKeys(GameDisplay.menuLabel, null);
				return;
			}
			if (isOkReset) {
				isOkReset = false;
				dialogShown = false;
				((GameDisplay)getDisplay()).setSoftKeys(GameDisplay.menuLabel, null);
				
				return;
			}
		} else if (keyCode == -6
				&& (showContentPage || showSelectedContentPage || showAbout || showSettings)
				&& !isOkReset && !isReseting) 
		{
			((GameDisplay)getDisplay()).setSoftKeys(null, null);

			if(showSettings)
			{
				((GameDisplay)getDisplay()).clearDialog();
				GameDisplay.recordStore.save();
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

	public final void tick() {
		if (GameDisplay.scoreSynced) {
			
			GameDisplay.scoreSynced = false;
			
			isReseting = false;
			((GameDisplay)getDisplay()).setDialog(confirmData[0],
					confirmData[2]);
			((GameDisplay)getDisplay()).setSoftKeys(null, GameDisplay.okLabel);
			isOkReset = true;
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

	public final void drawFrame(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
		if (showContentPage)
			drawContent(g);
		else if (showAbout)
			drawAbout(g);
		else if (showSettings)
			drawSettings(g);
		else
			drawMainMenu(g);
		
		if (dialogShown || askClick || isReseting || isSettingMsg)
        	((GameDisplay)getDisplay()).paintDialog(g);
		
		((GameDisplay)getDisplay()).paintSoftKeys(g);
	}

	private void drawSettings(Graphics g) {
			
		((GameDisplay)getDisplay()).paintBackground(g);

		GameDisplay.getTextBox().drawTitle(g, settings);

		int rowX = settingsOrigin[0] + 4 + 2;
		int rowTopY = PopupPanel.bounds[1] + rowContentHeight
				* selected + 2;
		g.setColor(PopupPanel.colorPopup);
		g.fillRect(rowX, rowTopY,
				highlightWidth + 5, rowContentHeight);
		
		
		int j = 0, settingState = 0;
		for (j = 0; j < itemLength; j++) {
			settingState = 0;
			if (continueGame[j] == 0)
			{
				if(!GameDisplay.soundOn)
					settingState = 1;
			}
			else if (continueGame[j] == 1)
			{
				if(!GameDisplay.vibrationOn)
					settingState = 1;
			}
			else if (continueGame[j] == 3)
			{
				if(!GameDisplay.smsOn)
					settingState = 1;
			}
			else if (continueGame[j] == 4)
			{
				if(!GameDisplay.ivrOn)
					settingState = 1;
			}

			String[] itemText = {settingItem[continueGame[j]][settingState]};
			int itemWidth = GameDisplay.getFont().stringWidth(itemText[0]);
			int itemX = (getScreenWidth() - itemWidth) / 2;
			int itemY = PopupPanel.bounds[1] + rowContentHeight
					* j + (PopupPanel.lineHeight + 2) / 2;
			PopupPanel.drawScrollList(g, itemText, 0, new int[] { itemX,
					itemY}, new int[] { dialogLength[0] - 8,
					rowContentHeight });
		}

	}

	private void drawMainMenu(Graphics g) 
	{
		g.setColor(0);
		g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
		
		((GameDisplay)getDisplay()).paintBackground(g);
		
		GameDisplay.getFont().setColor(GameDisplay.progressColors[1]);

		int leftSpacing = ((getScreenWidth() - GameDisplay.getFont().stringWidth(menuTitle)) / 2);
		int topSpacing = ((GameDisplay)getDisplay()).getDialogBottom();
		GameDisplay.getFont().drawString(g, menuTitle, leftSpacing, topSpacing, 20);
		
		PopupPanel.drawButton(g, PopupPanel.buttonFrame,
				MENU_ORIGIN[0], menuBounds[0] - rowContentHeight,
				MENU_SIZE[0], menuBounds[1] - menuBounds[0] + rowContentHeight * 2);
		
		int textY = ((menuBounds[1] - menuBounds[0]) / menuNumber - GameDisplay.getFont().getHeight()) / 2;
		int selectedX = MENU_ORIGIN[0] + 5;
		int selectedY;
		
		for (int j = 0; j < menuNumber; j++) 
		{
			if (j == mainMenuSelection) 
			{
				g.setColor(PopupPanel.colorPopup);
				selectedY = menuBounds[0] + textY
						+ (menuBounds[1] - menuBounds[0]) / menuNumber * j - rowContentHeight / 2 + GameDisplay.getFont().getHeight() / 2;
				
				GameDisplay.getFont().setColor(GameDisplay.progressColors[0]);
				g.fillRoundRect(selectedX + 1, selectedY,
						MENU_SIZE[0] - 10 - 2, rowContentHeight, 3, 3);
			}
			else
				GameDisplay.getFont().setColor(GameDisplay.progressColors[0]);
		
			if(!isFirstTime)
			{
				GameDisplay.getFont().drawString(g,
					menuItemStrings[1][j],
					((MENU_SIZE[0]) - MENU_ORIGIN[0] - GameDisplay.getFont().stringWidth(
						menuItemStrings[1][j])) / 2
						+ MENU_ORIGIN[0],
					menuBounds[0] + textY
						+ (menuBounds[1] - menuBounds[0]) / menuNumber * j,
					20);
			}
			else
			{
				GameDisplay.getFont().drawString(g,
						menuItemStrings[0][j],
						((MENU_SIZE[0]) - MENU_ORIGIN[0] - GameDisplay.getFont().stringWidth(
							menuItemStrings[0][j])) / 2
							+ MENU_ORIGIN[0],
						menuBounds[0] + textY
							+ (menuBounds[1] - menuBounds[0]) / menuNumber * j,
						20);
			}
		}
	
	}

	private void drawAbout(Graphics g) {
		GameDisplay.getTextBox().drawTitle(g, titleAbout);
		PopupPanel.drawScrollList(g, allLines,
				aboutTextStartLine, new int[] {	PopupPanel.bounds[0],	PopupPanel.bounds[1]},
				new int[] { PopupPanel.bounds[2],	PopupPanel.bounds[3] });
		
		((GameDisplay)getDisplay()).paintBackground(g);
	}

	private void drawContent(Graphics g) {
		GameDisplay.getTextBox().drawTitle(g, title);

		for (int j = 0; j < Math.min(8, menuItem1.length); j++) {
			if (contentStartLine + j == contentSelected) 
			{
				int rowY = listAnchorY + 10 + j
						* rowContentHeight;
				
				GameDisplay.getFont().setColor(GameDisplay.progressColors[0]);
				g.setColor(PopupPanel.colorPopup);
				g.fillRect(PopupPanel.bounds[0] + 5 + 1,
						rowY - 2, PopupPanel.bounds[2] - 10 - 2, rowContentHeight);
				
			}
			else 
			{
				GameDisplay.getFont().setColor(GameDisplay.progressColors[0]);
			}
			int itemWidth = GameDisplay.getFont().stringWidth(
					(contentStartLine + j + 1) + ". "
							+ menuItem1[contentStartLine + j]);
			int itemX = (getScreenWidth() - itemWidth) / 2;
			int itemY = listAnchorY + 10 + j
					* rowContentHeight;
			GameDisplay.getFont().drawString(g,
					(contentStartLine + j + 1) + ". "
							+ menuItem1[contentStartLine + j], itemX,
					itemY,
					20);
		}

		int scrollHeight = rowContentHeight * 8;

		int scrollLineY = contentSelected
				* (scrollHeight / menuItem1.length);
		int scrollLineHeight = scrollHeight
				/ menuItem1.length;

		g.setColor(0);
		g.fillRect(PopupPanel.bounds[0] + PopupPanel.bounds[2]
				- 5 - 5, listAnchorY
				+ 10, 5, scrollHeight);
		
		g.setColor(PopupPanel.colorSlider);
		g.fillRect(PopupPanel.bounds[0] + PopupPanel.bounds[2]
						- 5 - 5 + 1, listAnchorY + 10
						+ scrollLineY + 1, 3, scrollLineHeight
						- 2);

		if (showSelectedContentPage) {
			GameDisplay.getTextBox().drawTitle(g,
					(contentSelected+1) + ". "
							+ menuItem1[contentSelected]);
			PopupPanel.drawScrollList(g, selectedLyric, lyricStartLine,
					new int[] { PopupPanel.bounds[0], PopupPanel.bounds[1] },
					new int[] {  PopupPanel.bounds[2],PopupPanel.bounds[3] });
		}
		((GameDisplay)getDisplay()).paintBackground(g);
	}

	public final int getResultCode()
	{
		return this.resultCode;
	}
}
