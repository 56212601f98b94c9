/*
 * Shows a form with a six-character text field over the game canvas. On OK it either stores the
 * trimmed text as the user name or, in read-only mode, stores the raw text as the status text. The
 * canvas passed as the return screen is deactivated while the form is shown and reactivated when
 * commandAction runs. The static label texts must be assigned before construction, because the
 * constructor reads them.
 */
package com.al.ANTM9;

import com.al.ANTM9.commonUI.ScoreScreen;
import com.al.bpgamedev.GameMIDlet;
import com.al.bpgamedev.Screen;
import com.al.bpgamedev.util.MenuEntry;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class NameInputScreen implements CommandListener {
        
        TextField nameField;
        GameMIDlet midlet;
        Screen returnScreen;
        
        Command backCommand;
        Command okCommand;
		
		Form form;
        
        
       /**
        * Static texts read by the constructor for the form title, field label, command labels and
        * hint line.
        */
       public static String titleText; 
    
    public static String  fieldLabel;
    
    public static  String  backLabel;
    
    public static String  okLabel;
	
    public static String  hintText;
    
    /**
     * Cleared on the first OK in name mode; while it is false, new name forms also show the hint
     * line.
     */
    public static boolean firstRun=true;
	
	/** When set, the entered text becomes the status text instead of the user name. */
	private boolean readOnly=false;
	
      /**
       * Builds and shows the form at once, so the caller gets no separate show step.
       */
      public NameInputScreen(Screen returnScr, GameMIDlet midlet,boolean readOnly) {
		  	this.readOnly=readOnly;
            returnScreen = returnScr;
            
            form = new Form(titleText);
        // The field holds at most six characters of any kind.
        nameField = new TextField(fieldLabel, null, 6, TextField.ANY);
        backCommand = new Command(backLabel, Command.CANCEL, 0);
        okCommand = new Command(okLabel, Command.OK, 0);
        
        form.append(nameField);
        if (!firstRun&&!readOnly){
        form.append(hintText);
        }
        form.addCommand(backCommand);
        form.addCommand(okCommand);
        form.setCommandListener(this);
        
            ((GameCanvas)returnScr).setActive(false);

            this.midlet = midlet;
            
            // The form replaces the canvas on the midlet's display; the canvas comes back only
            // from commandAction.
            Display display = Display.getDisplay(midlet);
            display.setCurrent(form); 
        }
        
        /**
         * The canvas is reactivated before the command type is checked, so it is reactivated for
         * Cancel, for OK and for any other command.
         */
        public final void commandAction(Command c, Displayable d) {
			((GameCanvas)returnScreen).setActive(true);
			if(c.getCommandType()==Command.CANCEL) {
				MainMenu mm;
				// In name mode, backing out with no main menu present opens one before the canvas
				// is shown again.
				if(!readOnly){
					mm=((GameCanvas)returnScreen).getMainPanel();
				if (mm==null){
					((GameCanvas)returnScreen).onMessageAlt( MenuEntry.create("Main Menu"));
				}}
                Display.getDisplay(midlet).setCurrent(returnScreen);
			} else if(c.getCommandType()==Command.OK) {
				if(!readOnly){
				// firstRun is cleared before validation, so a rejected default name below appends
				// the hint to the form.
				firstRun=false;
				MainMenu mm;
                String output = nameField.getString().trim();
				// names of the default ranking are rejected
				for(int i=0;i<ScoreScreen.DEFAULT_NAMES.length;i++){
				// The match is exact and case-sensitive on the trimmed text, so "ken" is accepted
				// while "Ken" keeps the form on screen.
				if (ScoreScreen.DEFAULT_NAMES[i].equals(output)){
					if (!firstRun&&!readOnly){
        form.append(hintText);
			
        }
				// Returning here leaves the form displayed so the name can be edited.
				return;
				}
				}
				((GameCanvas)returnScreen).setUserName(output);
				// After the name is stored, a missing main menu is opened, the user id is set to 1
				// and the avatar page is routed to the canvas.
				mm=((GameCanvas)returnScreen).getMainPanel();
				if(mm==null){
					((GameCanvas)returnScreen).onMessageAlt( MenuEntry.create("Main Menu"));
				}
				((GameCanvas)returnScreen).setUserId(1);
				((GameCanvas)returnScreen).onMessageAlt(AvatarRoom.buildPage());
				
				}
				else{
					((GameCanvas) returnScreen).setStatusText(nameField.getString());
				}
				
				
                // Both modes end by showing the canvas again, except the rejected-name return
                // above.
                Display.getDisplay(midlet).setCurrent(returnScreen);
			}
        }
}
