/*
 * Full-screen popup for three phone-number flows selected by type (own number, SMS, IVR), each in
 * a variant that is 0 for the user's own number and 1 otherwise. setup must run before paint: it
 * loads every text from the "msisdn" resource, chooses the header and body strings, and lays the
 * screen out from the button row upward. paint draws the wrapped message, an optional number box
 * and one or two buttons. Keys move the selection, scroll the message and type up to ten digits.
 * submit routes an avatar request for type 0 or shows a result dialog for SMS and IVR, and the
 * soft keys toggle the SMS or IVR flag before closing.
 */
package com.al.ANTM9.commonUI;

import com.al.ANTM9.GameCanvas;
import com.al.ANTM9.MessageRouter;
import com.al.ANTM9.PopupPanel;
import com.al.ANTM9.TamagotchiScreen;
import com.al.bpgamedev.BaseScreen;
import com.al.bpgamedev.util.Layout;
import com.al.bpgamedev.util.MenuEntry;
import com.al.bpgamedev.util.TextResources;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

public final class MsisdnPopup extends BaseScreen {
    public String[] popupTexts;
    /**
     * Header texts indexed [variant][type], shared by all instances and refilled on each
     * loadStrings.
     */
    public static String[][] msisdnTexts = new String[2][3];
    private String titleText;
    private String nameLabel;
    private String friendLabel;
    private String okLabel;
    private String[] msisdnTitles;
    private String[][] messages;
    /**
     * Result texts indexed [type][variant][k]; loadStrings fills only types 1 and 2, which are the
     * only ones read.
     */
    private String[][][] results;
    /**
     * Button labels indexed [type][variant][button]; variant 1 of types 1 and 2 has one label,
     * which gives a single centred button.
     */
    private String[][][] selections;
    /**
     * Static x,y and width,height pairs shared by all instances; the widths stay 218 and setup
     * computes the heights.
     */
    private static int[] popupBounds;
    private static int[] selectionBounds;
    private static int[] popupSize;
    private static int[] selectionSize;
    private int[] buttonSize;
    /**
     * Message split by the font to textWidth, drawn from scrollOffset onward.
     */
    private String[] wrappedLines;
    private String headerText;
    private String bodyText;
    /**
     * Y of the body text line just above the number box.
     */
    private int textTopY;
    /**
     * Top y of the button row, the anchor of the whole layout.
     */
    private int buttonsY;
    private int textWidth;
    /** 0: own number; 1: other number. */
    private int variant;
    /** 0: My number, 1: SMS, 2: IVR. */
    private int type;
    private boolean isMyNumber;
    private boolean isEditable;
    private Sprite background;
    private Layout font;
    /**
     * Digits typed in editable mode, at most ten.
     */
    private StringBuffer input;
    /**
     * Index of the first wrapped message line shown, changed by keys -1 and -2.
     */
    private int scrollOffset;
    /**
     * 0 is the left or only button, 1 the right one.
     */
    private int selectedButton;

    static {
        popupBounds = new int[2];
        selectionBounds = new int[2];
        popupSize = new int[]{218, 0};
        selectionSize = new int[]{218, 0};
    }

    /**
     * The screen name is "MSISDN" followed by the current millisecond time; variant is derived
     * from isMyNumber.
     */
    public MsisdnPopup(int type, boolean isMyNumber, boolean isEditable) {
        super(new StringBuffer().append("MSISDN").append(System.currentTimeMillis()).toString());
        popupTexts = new String[3];
        msisdnTitles = new String[2];
        messages = new String[2][3];
        results = new String[3][2][2];
        buttonSize = new int[2];
        input = new StringBuffer();
        selectedButton = 0;
        this.variant = isMyNumber ? 0 : 1;
        this.type = type;
        this.isMyNumber = isMyNumber;
        this.isEditable = isEditable;
        setPersistent(false);
    }

    protected final void setup() {
		String s;
        // loadStrings must come first, since the header, body and button labels below read the
        // arrays it fills.
        loadStrings();
        headerText = msisdnTexts[variant][type];
        // Type 0 shows MSISDN_TITLE[0] when editable and TITLE otherwise; types 1 and 2 show
        // MSISDN_TITLE[1]; any other type leaves bodyText unset.
        switch (type) {
            case 0:
                if (this.isEditable) {
                    bodyText = msisdnTitles[0];
                } else {
                    bodyText = titleText;
                }
                break;
            case 1:
            case 2:
                bodyText = this.msisdnTitles[1];
                break;
        }
        ((GameCanvas) getCanvas()).setSoftKeys(GameCanvas.menuLabel, GameCanvas.backLabel);
        font = GameCanvas.getFont();
        // Both buttons share one size: the widest label of this type and variant plus 20, by the
        // font height plus 10. Labels 40 and 56 pixels wide give a width of 76.
        buttonSize[0] = font.stringWidth(selections[type][variant][0]) + 20;
        buttonSize[1] = font.getHeight() + 10;
        for (int i = 0; i < selections[type][variant].length; i++) {
            if (buttonSize[0] < font.stringWidth(selections[type][variant][i]) + 20) {
                buttonSize[0] = font.stringWidth(selections[type][variant][i]) + 20;
            }
        }
        buttonsY = getHeight() - ((GameCanvas) getCanvas()).getBarSize() - 10 - buttonSize[1];
        selectionSize[1] = (font.getHeight() + 5) + 8;
        selectionBounds[0] = (getWidth() - selectionSize[0]) / 2;
        selectionBounds[1] = (buttonsY - 10) - selectionSize[1];
        textTopY = (selectionBounds[1] - 5) - font.getHeight();
        popupBounds[0] = (getWidth() - popupSize[0]) / 2;
        popupBounds[1] = (((GameCanvas) getCanvas()).getDialogBottom() + 5) + font.getHeight();
        popupSize[1] = (textTopY - 10) - popupBounds[1];
        // Leaves 15 px of padding on each side of the 218 px panel, giving 188.
        textWidth = popupSize[0] - 30;
        s = null;
        // For type 0, a newline and the friend or name label are appended under the message before
        // wrapping.
        switch (type) {
            case 0:
                if (isEditable) {
                    s = new StringBuffer().append(messages[variant][type]).append("\n").append(friendLabel).toString();
                } else {
                    s = new StringBuffer().append(messages[variant][type]).append("\n").append(nameLabel).toString();
                }
                break;
            case 1:
            case 2:
                s = messages[variant][type];
                break;
        }
		
        wrappedLines = font.wrap(s, textWidth);
        // A failed image load is ignored and leaves background null.
        try {
            background = new Sprite(Image.createImage("/mainmenu_bg.jpg"));
        } catch (Exception e) {
        }
    }

    /**
     * Keys are built with bracketed indices such as "MESSAGE[1][2]". An exception from any lookup
     * skips the remaining keys and the close.
     */
    public final void loadStrings() {
        TextResources res = getCanvas().getMidlet().getTextResources();
        try {
            int i;
            res.open("msisdn");
            for (i = 0; i < popupTexts.length; i++) {
                popupTexts[i] = res.get(new StringBuffer().append("POPUP[").append(i).append("]").toString());
            }
            for (i = 0; i < msisdnTexts.length; i++) {
                for (int j = 0; j < msisdnTexts[i].length; j++) {
                    msisdnTexts[i][j] = res.get(new StringBuffer().append("MSISDN[").append(i).append("][").append(j).append("]").toString());
                }
            }
            titleText = res.get("TITLE");
            nameLabel = res.get("NAME");
            friendLabel = res.get("FRIEND");
            okLabel = res.get("OK");
            for (i = 0; i < msisdnTitles.length; i++) {
                msisdnTitles[i] = res.get(new StringBuffer().append("MSISDN_TITLE[").append(i).append("]").toString());
            }
            for (i = 0; i < messages.length; i++) {
                for (int j = 0; j < messages[i].length; j++) {
                    messages[i][j] = res.get(new StringBuffer().append("MESSAGE[").append(i).append("][").append(j).append("]").toString());
                }
            }
            // The loop starts at 1, so results[0] stays null.
            for (i = 1; i < results.length; i++) {
                for (int j = 0; j < results[i].length; j++) {
                    for (int k = 0; k < results[i][j].length; k++) {
                        results[i][j][k] = res.get(new StringBuffer().append("RESULT[").append(i).append("][").append(j).append("][").append(k).append("]").toString());
                    }
                }
            }
            // Built as a literal because the inner arrays differ in length: variant 1 of types 1
            // and 2 holds one label.
            selections = new String[][][]{
                {
                    {
                        res.get("SELECTION[0][0][0]"), res.get("SELECTION[0][0][1]")
                    }, {
                        res.get("SELECTION[0][1][0]"), res.get("SELECTION[0][1][1]")
                    }
                }, {
                    {
                        res.get("SELECTION[1][0][0]"), res.get("SELECTION[1][0][1]")
                    }, {
                        res.get("SELECTION[1][1][0]")
                    }
                }, {
                    {
                        res.get("SELECTION[2][0][0]"), res.get("SELECTION[2][0][1]")
                    }, {
                        res.get("SELECTION[2][1][0]")
                    }
                }
            };
            res.close();
        } catch (Exception e) {
        }
    }

    /**
     * Drops the background image and requests a collection; the other arrays stay held.
     */
    protected final void release() {
        background = null;
        System.gc();
    }

    protected final void onHide() {
    }

    /**
     * Paints the image twice, mirrored (Sprite transform 2) at x 0 and plain at half the width, so
     * the two halves form a symmetric background.
     */
    protected final void drawBackground(Graphics g) {
        background.setTransform(2);
        ((Layer) background).setPosition(0, 0);
        background.paint(g);
        background.setTransform(0);
        ((Layer) background).setPosition(getWidth() / 2, 0);
        background.paint(g);
    }

    /**
     * Drawing order matters: background, centred header, wrapped message panel, number box,
     * buttons, then the canvas frame and soft keys on top. Anchor 20 is TOP|LEFT.
     */
    protected final void paint(Graphics g) {
        String number;
        drawBackground(g);
        font.setColor(GameCanvas.progressColors[0]);
        font.drawString(g, headerText, (getWidth() - GameCanvas.getFont().stringWidth(headerText)) / 2, ((GameCanvas) getCanvas()).getDialogBottom(), 20);
        PopupPanel.drawTwoPanels(g, null, wrappedLines, popupBounds, popupSize, 0, scrollOffset);
        if (isMyNumber) {
            font.setColor(GameCanvas.progressColors[1]);
            font.drawString(g, bodyText, (getWidth() - font.stringWidth(bodyText)) / 2, textTopY, 20);
            PopupPanel.drawButton(g, PopupPanel.colorScheme, selectionBounds[0], selectionBounds[1], selectionSize[0], selectionSize[1]);
            // Editable mode shows the typed digits formatted; otherwise the canvas's status text
            // is shown.
            if (isEditable) {
                number = formatPhone(input.toString());
            } else {
                number = ((GameCanvas) getCanvas()).getStatusText();
            }
            font.setColor(GameCanvas.progressColors[0]);
            font.drawString(g, number, (getWidth() - font.stringWidth(number)) / 2, (selectionBounds[1] + 5) + 2, 20);
        }
        // Two-button layout: the left button ends 10 px left of centre and the right one starts 10
        // px right of it, and the selected one gets a frame 2 px larger. Width 240 and button 76
        // give x 34 and 130.
        if (selections[type][variant].length == 2) {
            g.setColor(16774739);
            if (selectedButton == 0) {
                g.fillRect((getWidth() / 2 - buttonSize[0]) - 10 - 2, buttonsY - 2, buttonSize[0] + 4, buttonSize[1] + 4);
            } else {
                g.fillRect((getWidth() / 2) + 10 - 2, buttonsY - 2, buttonSize[0] + 4, buttonSize[1] + 4);
            }
            g.setColor(14013909);
            g.fillRect((getWidth() / 2 - buttonSize[0]) - 10, buttonsY, buttonSize[0], buttonSize[1]);
            font.setColor(GameCanvas.progressColors[0]);
            // A non-editable left button shows okLabel instead of its selection label.
            if (isEditable) {
                font.drawString(g, selections[type][variant][0], ((getWidth() / 2 - buttonSize[0]) - 10) + ((buttonSize[0] - font.stringWidth(selections[type][variant][0])) / 2), buttonsY + ((buttonSize[1] - font.getHeight()) / 2), 20);
            } else {
                font.drawString(g, okLabel, ((getWidth() / 2 - buttonSize[0]) - 10) + ((buttonSize[0] - font.stringWidth(okLabel)) / 2), buttonsY + ((buttonSize[1] - font.getHeight()) / 2), 20);
            }
            g.fillRect((getWidth() / 2) + 10, buttonsY, buttonSize[0], buttonSize[1]);
            font.drawString(g, selections[type][variant][1], ((getWidth() / 2) + 10) + ((buttonSize[0] - font.stringWidth(selections[type][variant][1])) / 2), buttonsY + ((buttonSize[1] - font.getHeight()) / 2), 20);
        } else {
            g.setColor(16774739);
            g.fillRect(((getWidth() - buttonSize[0]) / 2) - 2, buttonsY - 2, buttonSize[0] + 4, buttonSize[1] + 4);
            g.setColor(14013909);
            g.fillRect((getWidth() - buttonSize[0]) / 2, buttonsY, buttonSize[0], buttonSize[1]);
            font.setColor(GameCanvas.progressColors[0]);
            font.drawString(g, selections[type][variant][0], ((getWidth() - buttonSize[0]) / 2) + ((buttonSize[0] - font.stringWidth(selections[type][variant][0])) / 2), buttonsY + ((buttonSize[1] - font.getHeight()) / 2), 20);
        }
        ((GameCanvas) getCanvas()).paintBackground(g);
        ((GameCanvas) getCanvas()).paintSoftKeys(g);
    }

    /** Formats digits as "(xxx) xxx-xxxx". */
    public static final String formatPhone(String phone) {
        StringBuffer result = new StringBuffer();
        int i = 0;
        // "(" goes before the first digit, ") " after the third and "-" after the sixth, so short
        // input gives partial formats: "55512" becomes "(555) 12", "5551234567" becomes "(555)
        // 123-4567", and "" stays "".
        while (i < phone.length()) {
            switch (i) {
                case 0:
                    result.append('(');
                    break;
            }
            result.append(phone.charAt(i));
            switch (i) {
                case 2:
                    result.append(") ");
                    break;
                case 5:
                    result.append("-");
                    break;
            }
            i++;
        }
        return result.toString();
    }

    /**
     * Dispatches on raw key codes; codes not listed here are ignored.
     */
    protected final void handleKey(int keyCode, long gameAction) {
        switch (keyCode) {
            case -5:
                switch (selectedButton) {
                    case 0:
                        if (isEditable) {
                            // An empty own number is not submitted; for the other-number variant,
                            // submit runs even with no digits.
                            if (variant != 0 || !input.toString().equals("")) {
                                String s= input.toString();
                                submit();
                                return;
                            }
                            return;
                        }
                        // A non-editable left button closes this screen, clears the soft keys and
                        // opens a confirm dialog.
                        setUpdateEnabled(false);
                        setPaintEnabled(false);
                        getCanvas().hideScreen(getName());
                        getCanvas().removeScreen(getName());
                        ((GameCanvas) getCanvas()).setSoftKeys(null, null);
                        ((GameCanvas) getCanvas()).showConfirm(null, 0, true, true);
                        break;
                    // Button 1 clears the typed digits in editable mode; otherwise it clears the
                    // status text and the screen stays open.
                    case 1:
                        if (isEditable) {
                            input.delete(0, input.length());
                            return;
                        }
                        ((GameCanvas) getCanvas()).setStatusText("");
                        break;
                }
                return;
            case -4:
                if (selections[type][variant].length == 2) {
                    // The selection is clamped to 0..1 and moves only when two buttons exist.
                    selectedButton = selectedButton == 1 ? 1 : selectedButton + 1;
                    return;
                }
                break;
            case -3:
                if (selections[type][variant].length == 2) {
                    selectedButton = selectedButton == 0 ? 0 : selectedButton - 1;
                    return;
                }
                break;
            case -2: {
                // Scrolls only when the wrapped lines exceed the rows fitting the panel height
                // less 10. With 12 lines and 8 rows the offset stops at 4.
                int numLines = PopupPanel.rowsFitting(popupSize[1] - 10);
                if (numLines < wrappedLines.length) {
                    scrollOffset = Math.min(wrappedLines.length - numLines, scrollOffset + 1);
                }
                break;
            }
            case -1:
                scrollOffset = Math.max(0, scrollOffset - 1);
                return;
            // number keys 0-9
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                // In non-editable mode any digit opens the nickname form instead of typing.
                if (!isEditable) {
                    ((GameCanvas) getCanvas()).showNickNameForm(this);
                    return;
                }
                // keyCode - 48 turns the key code into its digit value; in the other-number
                // variant, digits are ignored.
                if (isMyNumber && input.length() < 10) {
                    input.append(keyCode - 48);
                    return;
                }
                break;
        }
    }

    /**
     * Closes the screen first (updates and painting stop, then hide and remove) and only then acts
     * on the type.
     */
    private void submit() {
        String avatarChoice = null;
        MenuEntry entry=null;
        setUpdateEnabled(false);
        setPaintEnabled(false);
        getCanvas().hideScreen(getName());
        getCanvas().removeScreen(getName());
        ((GameCanvas) getCanvas()).setSoftKeys(null, null);
        switch (type) {
            case 0:
                avatarChoice = "Request Send Avatar";
                // The payload is two byte arrays, the typed digits and encode(false), packed into
                // an entry with id 1 and handed to the router.
                byte[][] data = new byte[2][];
                data[0] = input.toString().getBytes();
                data[1] = MenuEntry.encode(false);
                entry=new MenuEntry(1, avatarChoice, MenuEntry.pack(data),  null);
                MessageRouter.route(entry, this, getCanvas());
                ((GameCanvas) getCanvas()).setSoftKeys(null, GameCanvas.nextLabel);
                break;
            case 1:
            case 2:
				String s=input.toString();
                ((GameCanvas) getCanvas()).showConfigMsg(this);
                ((GameCanvas) getCanvas()).setDialog(popupTexts[type], results[type][variant][0]);
                ((GameCanvas) getCanvas()).setSoftKeys(null, GameCanvas.okLabel);
                break;
        }
    }

    /**
     * Soft key -6 acts only with the menu label and -7 only with the back label. For SMS and IVR,
     * both keys invert the current flag and show result text 1.
     */
    protected final void onSoftKey(int btnCode, String btnLabel) {
        if (btnCode == -6) {
            if (GameCanvas.menuLabel.equals(btnLabel)) {
                switch (type) {
                    case 0:
                        ((GameCanvas) getCanvas()).showMenu(this);
                        break;
                    case 1:
                        ((GameCanvas) getCanvas()).setSmsOn(!GameCanvas.smsOn);
                        ((GameCanvas) getCanvas()).closeConfigMsg();
                        getCanvas().hideScreen(getName());
                        getCanvas().removeScreen(getName());
                        ((GameCanvas) getCanvas()).setDialog(popupTexts[type], results[type][variant][1]);
                        break;
                    case 2:
                        ((GameCanvas) getCanvas()).setIvrOn(!GameCanvas.ivrOn);
                        ((GameCanvas) getCanvas()).closeConfigMsg();
                        getCanvas().hideScreen(getName());
                        getCanvas().removeScreen(getName());
                        ((GameCanvas) getCanvas()).setDialog(popupTexts[type], results[type][variant][1]);
                        break;
                }
            }
        } else if (btnCode == -7) {
            if (GameCanvas.backLabel.equals(btnLabel)) {
                switch (type) {
                    case 0:
                        TamagotchiScreen.returnToScreen(this, getCanvas());
                        ((GameCanvas) getCanvas()).setStatusText("");
                        return;
                    case 1:
                        ((GameCanvas) getCanvas()).setSmsOn(!GameCanvas.smsOn);
                        ((GameCanvas) getCanvas()).setDialog(popupTexts[type], results[type][variant][1]);
                        break;
                    case 2:
                        ((GameCanvas) getCanvas()).setIvrOn(!GameCanvas.ivrOn);
                        ((GameCanvas) getCanvas()).setDialog(popupTexts[type], results[type][variant][1]);
                        break;
                }
                ((GameCanvas) getCanvas()).closeConfigMsg();
                getCanvas().hideScreen(getName());
                getCanvas().removeScreen(getName());
            }
        }
    }
}
