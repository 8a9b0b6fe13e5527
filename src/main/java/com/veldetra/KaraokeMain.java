/*
 * Runs a karaoke MIDlet that builds every screen in its constructor and switches the phone display
 * among a menu canvas, a player canvas, a management list and many forms and lists. Every form and
 * list sends its commands to one commandAction, which branches on which displayable fired. Sending
 * an SMS runs an SmsSenderTask on a worker thread behind a shared progress form, and incoming
 * messages start a SongDownloader thread. The flags behind isDisplayBusy stop a second dialog from
 * replacing a pending one. previousScreen and returnScreen record where showResumeScreen goes back
 * to. The rename and download forms record the user's answer in fields that isSubmitRenameForm and
 * getSubmitDownloadForm return.
 */
package com.veldetra;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

/**
 * Acts as the lifecycle owner and as the single command, item-state and incoming-SMS listener for
 * the screens it creates.
 */
public class KaraokeMain extends MIDlet implements CommandListener,
  ItemStateListener, MessageListener {
  private KaraokePlayerCanvas canvasScreen = null;
  Display display;
  private MenuCanvas menuScreen = null;
  private HelpMenu helpScreen = null;
  public Form frmGauge;
  Form notifyForm = new Form("");
  private Form addSongForm = new Form("Them bai hat");
  private Form manageForm = new Form("Quan ly chuong trinh");
  /**
   * Songs in load order. Entries with an empty name are left out of the checklist, so checklist
   * positions and array indexes can differ.
   */
  public SongEntry[] ListSongName = null;
  public String songDemo = "";
  private Command quitCommand = new Command("Thoat", Command.EXIT, 2);
  private Command sendCommand = new Command("Gui tin", Command.OK, 1);
  private Command backCommand = new Command("Quay lai", Command.BACK, 2);
  private Command yesCommand = new Command("Co", Command.EXIT, 2),
    noCommand = new Command("Khong", Command.OK, 1);
  private Command singCommand = new Command("Hat", Command.OK, 1),
    exitCommand = new Command("Thoat", Command.EXIT, 1);
  private Command addSongCommand = new Command("Them bai", Command.ITEM, 1),
    deleteSelectedCommand = new Command("Xoa bai da chon",
      Command.ITEM, 5),
    replaceSong = new Command("Thay the", Command.OK, 1),
    cancelCommand = new Command("Huy", Command.CANCEL, 1),
    saveSelectionCommand = new Command("Luu ds chon",
      Command.ITEM, 2),
    selectAllCommand = new Command("Chon toan bo",
      Command.ITEM, 3),
    deselectAllCommand = new Command("Bo chon toan bo",
      Command.ITEM, 3),
    invertSelectionCommand = new Command("Dao nguoc chon",
      Command.ITEM, 4);
  private Gauge progressGauge;
  private Thread workerThread;
  /**
   * returnScreen, when set, wins over previousScreen in showResumeScreen and is cleared once used.
   * previousScreen is not overwritten while the progress form is current.
   */
  private Displayable previousScreen = null, returnScreen = null;
  /**
   * Reset to false at the start of every sendSmsInBackground call.
   */
  boolean isSending = false;
  private MessageConnection smsConnection;
  /**
   * Set just before each sendSmsInBackground call, to a song code, a new song's code or the typed
   * search text.
   */
  String targetNumber = "";
  private ChoiceGroup songChoices = new ChoiceGroup("Danh sach bai hat",
    ChoiceGroup.MULTIPLE);
  private Image noteIcon;
  public SongStore songStore;
  private TextField songCodeField =
    new TextField("Nhap ma so bai hat", null, 8, TextField.NUMERIC);
  private int savedVolume = 0;
  private Alert alert = null;
  private boolean alertShowing = false; // da hien form thong bao va chua user
                                        // action
  private Form renameForm = null;
  private TextField renameField = null;
  private boolean renameShowing = false; // (alert form) da hien form thong bao
                                         // va chua user action
  private boolean renameSubmitted = false;
  public String sNewSongName = "";
  public boolean bCancelDownload = false;
  boolean messageBusy = false;
  private Form downloadForm = null;
  private boolean downloadShowing = false;
  /**
   * 0 while the download question is pending, 1 after the download command, 2 after the
   * cancel-typed "save for later" command.
   */
  private int downloadChoice = 0;
  private ListCommandListener detailListener = null;
  private List manageList = null, sentItemsList = null, songUrlList = null;
  /**
   * Loaded from the store on first view and cached. Their indexes match the rows of sentItemsList
   * and songUrlList.
   */
  SmsItem[] sentItems = null, songUrls = null;
  private Form detailForm = null;
  private List newSongList = null;
  public SongEntry[] listNewSong = null;
  /**
   * Index into listNewSong of the song awaiting download confirmation.
   */
  private int selectedNewIndex = -1;
  private Form confirmDownloadForm = null;
  private Form giftPhoneForm = null;
  private Form searchForm = null;
  private TextField giftPhoneField = new TextField("Nhap so dien thoai", null,
    12, TextField.NUMERIC), searchField =
    new TextField("Nhap ten bai hat", null, 12, TextField.ANY);
  String giftPhone = "";
  private String searchText = "";
  private List giftSongList = null;
  /**
   * When true, OK on addSongForm asks for a gift phone number instead of sending the code
   * directly.
   */
  boolean giftMode = false;
  SongEntry selectedSong = null;

  public KaraokeMain() {
    display = Display.getDisplay(this);

    // A spinning loading form is shown first, while the songs and the record store are read below.
    Gauge g = new Gauge("Dang mo ung dung ...", false, -1, Gauge.CONTINUOUS_RUNNING);
    Form f = new Form("Loading ...");
    f.append(g);
    display.setCurrent(f);

    getAppProperty("SMS-Port");
    songDemo = getAppProperty(Config.demoFileName);
    String demoCode = getAppProperty(Config.demoCodeName);
    try {
      noteIcon = Image.createImage("/imgs/note.png");
    }
    catch (IOException e) {
    }
    songStore = new SongStore();
    // Selection flags are applied after loading because they are stored separately as indexes into
    // this array.
    ListSongName = SongStore.loadSongs(songDemo, demoCode);
    int[] selectIdx = songStore.loadSelectedIndexes();
    // With no saved selection the first song is ticked, so this relies on loadSongs returning at
    // least one entry.
    if (selectIdx == null || selectIdx.length == 0) {
      ListSongName[0].selected = true;
    }
    else {
      // A stored index beyond the array end throws, and the empty catch skips it so the remaining
      // indexes still apply.
      for (int i = 0; i < selectIdx.length; i++) {
        try {
          ListSongName[selectIdx[i]].selected = true;
        }
        catch (Exception exx) {
        }
      }
    }
    // The shared progress form used by showGauge. Its single command returns through
    // showResumeScreen.
    progressGauge = new Gauge("", false, -1, Gauge.CONTINUOUS_RUNNING);
    frmGauge = new Form("");
    frmGauge.append(progressGauge);
    Command cmdBack = new Command("Man hinh chinh", Command.EXIT, 1);
    frmGauge.addCommand(cmdBack);
    frmGauge.setCommandListener(this);

    manageForm.addCommand(singCommand);
    manageForm.addCommand(addSongCommand);
    manageForm.addCommand(selectAllCommand);
    manageForm.addCommand(invertSelectionCommand);
    manageForm.addCommand(deleteSelectedCommand);
    manageForm.addCommand(saveSelectionCommand);
    manageForm.addCommand(exitCommand);
    manageForm.append(songChoices);
    manageForm.setCommandListener(this);
    manageForm.setItemStateListener(this);

    addSongForm.addCommand(sendCommand);
    addSongForm.addCommand(backCommand);
    addSongForm.append(songCodeField);
    addSongForm.setCommandListener(this);
    notifyForm = new Form("Thong bao");
    notifyForm.addCommand(noCommand);
    notifyForm.addCommand(yesCommand);
    notifyForm.setCommandListener(this);

    // The order of these entries must match the case numbers 0 to 6 in commandAction.
    manageList = new List("Quan ly chuong trinh", List.IMPLICIT);
    manageList.append("Danh sach bai hat", null);
    manageList.append("Them bai hat", null);
    manageList.append("Tim kiem bai hat", null);
    manageList.append("Gui tang", null);
    manageList.append("Tin gui di", null);
    manageList.append("Tin nhan ve", null);
    manageList.append("Thoat", null);
    manageList.setCommandListener(this);
    manageList.addCommand(new Command("Quay lai", Command.BACK, 1));

    canvasScreen = new KaraokePlayerCanvas(this);
    // The loaded volume is kept so destroyApp writes it back only when the player changed it.
    savedVolume = SongStore.loadSavedVolume();
    canvasScreen.volume = savedVolume;
    menuScreen = new MenuCanvas(this);

    detailListener = new ListCommandListener(this);
  }

  /**
   * Runs at launch and again on every resume. If a song is still playing, the player canvas comes
   * back with controlChanged set, and receivers are not opened again.
   */
  protected void startApp() {
    if (canvasScreen.playing == false) {
      System.gc();

      menuScreen.setFullScreenMode(true);
      canvasScreen.setFullScreenMode(true);

      // When push connections exist, a receiver thread starts only for the SMS port 7500 entry.
      // When none exist, a listener is opened directly. A non-empty list without that entry starts
      // neither.
      String[] conIDs = PushRegistry.listConnections(true); // returns list of
                                                            // available
                                                            // connections
      if (conIDs.length != 0) {
        for (int i = 0; i < conIDs.length; i++) {
          if (conIDs[i].equals("sms://:7500")) {
            SmsReceiverThread smsThread = new SmsReceiverThread(this);
            smsThread.start();
          }
        }
      }
      else {
        this.openReceiver();
      }
      setLight(100);
      setActiveMenu();
    }
    else {
      canvasScreen.controlChanged = true;
      display.setCurrent(canvasScreen);
    }
  }

  /**
   * An open failure is ignored, which leaves no listener for incoming messages.
   */
  public void openReceiver() {
    try {
      smsConnection = (MessageConnection) Connector.open("sms://:7500");
      smsConnection.setMessageListener(this);
    }
    catch (IOException e1) {
    }
  }

  protected void pauseApp() {
    // Records the screen in view when paused.
    previousScreen = display.getCurrent();
  }

  protected void destroyApp(boolean arg0) {
    // Saves the volume only when it changed since launch, written as decimal text; for example, 7
    // becomes the single byte "7".
    if (savedVolume != canvasScreen.volume) {
      int volume = canvasScreen.volume;
      RecordStore record = SongStore.openRecordStore(Config.volumeStoreName);
      if (record != null) {
        byte[] data = String.valueOf(volume).getBytes();
        try {
          // The volume lives in record 1. setRecord throws when that record does not exist yet,
          // and the catch then adds it as the first record.
          record.setRecord(1, data, 0, data.length);
        }
        catch (Exception er) {
          try {
            record.addRecord(data, 0, data.length);
          }
          catch (Exception ex) {
          }
        }
        finally {
          try {
            // Closed in finally so the store is released whether the write succeeded or not.
            record.closeRecordStore();
          }
          catch (Exception ex) {
          }
        }
      }
    }
    previousScreen = null;
    setLight(100);
    System.gc();
    notifyDestroyed();
  }

  public void exit() {
    destroyApp(true);
  }

  public void setActiveMenu() {
    display.setCurrent(menuScreen);
  }

  public void setActiveCanvas() {
    // Keeps the backlight on for 300000 ms, that is five minutes, while a song plays.
    setLight(300000);
    display.setCurrent(canvasScreen);
    canvasScreen.startPlayback();
  }

  public SongEntry[] getListSongName() {
    return ListSongName;
  }

  public void clearListSongName() {
    ListSongName = null;
  }

  public void setActiveHelp() {
    // The help screen is created lazily on first use and reused afterwards.
    if (helpScreen == null)
      helpScreen = new HelpMenu(this);
    helpScreen.showHelp();
  }

  public void setActiveError(String error) {
    if (helpScreen == null)
      helpScreen = new HelpMenu(this);
    helpScreen.showError(error);
  }

  public void setActiveManage() {
    display.setCurrent(manageList);
  }

  public void setActiveSendSMS() {
    // Clears the previous code so each visit starts with an empty field.
    songCodeField.setString("");
    display.setCurrent(addSongForm);
  }

  /**
   * Lights the backlight for timeout milliseconds.
   */
  public void setLight(int timeout) {
    display.flashBacklight(timeout);
  }

  /**
   * Branches on the source displayable, then on the command type or identity. Any exception is
   * swallowed, so a failed action leaves the display unchanged.
   */
  public void commandAction(Command command, Displayable displayable) {
    try {
      if (displayable == frmGauge) {
        showResumeScreen();
        return;
      }
      else if (displayable == renameForm) {
        // Cancel sets bCancelDownload, and the code below still marks the form as submitted and
        // closes it.
        if (command.getCommandType() == Command.CANCEL) {
          bCancelDownload = true;
        }
        else {
          bCancelDownload = false;
          sNewSongName = renameField.getString();
          // An empty name keeps the form open and renameShowing set. Each empty submit appends
          // another warning line.
          if (sNewSongName.equals("")) {
            renameSubmitted = false;
            renameForm.append(new StringItem("Ban phai nhap ten bai hat!", ""));
            display.setCurrent(renameForm);
            return;
          }
        }
        renameShowing = false;
        renameSubmitted = true;
        display.setCurrent(previousScreen);
      }
      else if (displayable == alert) {
        // The flag must be cleared first, because showResumeScreen does nothing while
        // isDisplayBusy is true.
        alertShowing = false;
        showResumeScreen();
      }
      else if (displayable == manageList) {
        if (command.getCommandType() == Command.BACK) {
          setActiveMenu();
        }
        else {
          // Recorded so screens opened from here resume back to this list.
          previousScreen = manageList;
          int index = manageList.getSelectedIndex();
          switch (index) {
            case 0:
              manageListSong();
              return;
            case 1:
              setActiveSendSMS();
              return;
            case 2:
              // The search form and its 30-character field are rebuilt on each visit, replacing
              // the 12-character field made at construction.
              searchForm = new Form("Tim kiem bai hat");
              searchField =
                new TextField("Nhap ten bai hat can tim", null, 30,
                  TextField.ANY);
              searchForm.append(searchField);
              searchForm.addCommand(new Command("Tim kiem", Command.OK, 1));
              searchForm.addCommand(new Command("Quay lai", Command.BACK, 1));
              searchForm.setCommandListener(this);
              display.setCurrent(searchForm);
              return;
            case 3:
              showGiftSongList();
              return;
            case 4:
              showSentItems();
              return;
            case 5:
              showSongUrl();
              return;
            case 6:
              setActiveMenu();
              return;
          }
        }
      }
      else if (displayable == downloadForm) {
        if (command.getCommandType() == Command.CANCEL) {
          downloadChoice = 2;
        }
        else {
          downloadChoice = 1;
        }
        // Only the answer and the busy flag change here. The display is left as it is.
        downloadShowing = false;
      }
      else if (displayable == sentItemsList) {
        int index = sentItemsList.getSelectedIndex();
        // A negative index means nothing is selected, so the user goes back to the management
        // list.
        if (index < 0) {
          setActiveManage();
          return;
        }
        switch (command.getCommandType()) {
          case Command.BACK:
            setActiveManage();
            break;
          // ITEM is the "Xoa" (delete) command. The default branch handles the "Chi tiet"
          // (details) HELP command and the implicit list select.
          case Command.ITEM:
            delSendItem(sentItems[index]);
            break;
          default:
            showSentItemDetail(sentItems[index]);
            break;
        }
      }
      else if (displayable == songUrlList) {
        int index = songUrlList.getSelectedIndex();
        if (index < 0) {
          setActiveManage();
          return;
        }
        switch (command.getCommandType()) {
          case Command.BACK:
            setActiveManage();
            break;
          // OK is "Tai bai hat" (download); ITEM deletes; the default branch, including the
          // implicit select, shows the message details.
          case Command.OK:
            downloadSongFromUrl(songUrls[index]);
            break;
          case Command.ITEM:
            delSongUrl(songUrls[index]);
            break;
          default:
            showSongUrlDetail(songUrls[index]);
            break;
        }
      }
      else if (displayable == newSongList) {
        switch (command.getCommandType()) {
          case Command.BACK:
            setActiveMenu();
            break;
          // HELP is the "Gui tang" (gift) command. Both screen fields point back here so the flow
          // returns to this list after sending.
          case Command.HELP:
            giftMode = true;
            int idx = newSongList.getSelectedIndex();
            if (idx == -1) {
              return;
            }
            selectedSong = listNewSong[idx];
            returnScreen = newSongList;
            previousScreen = newSongList;
            showGiftPhoneForm();
            break;
          // Handles the "Tai ve" (download) command and the implicit select, asking for
          // confirmation before the song code is sent.
          default:
            idx = newSongList.getSelectedIndex();
            selectedNewIndex = idx;
            confirmDownloadForm = new Form("Tai bai hat");
            String confirmMessage =
              "Ban co muon tai them bai hat " + '"' +
                listNewSong[idx].name + '"' + " ma so " +
                  listNewSong[idx].code + "?";

            confirmDownloadForm.append(confirmMessage);
            confirmDownloadForm.addCommand(new Command("Co",
              Command.OK, 1));
            confirmDownloadForm.addCommand(new Command("Khong",
              Command.CANCEL, 1));
            confirmDownloadForm.setCommandListener(this);
            display.setCurrent(confirmDownloadForm);
        }
      }
      else if (displayable == confirmDownloadForm) {
        if (command.getCommandType() == Command.OK) {
          // Sends the code of the song chosen on newSongList.
          targetNumber = listNewSong[selectedNewIndex].code;
          sendSmsInBackground();
        }
        else {
          showListNewSong();
        }
      }
      else if (displayable == giftPhoneForm) {
        if (command.getCommandType() == Command.OK) {
          giftPhone = giftPhoneField.getString();
          // An empty number shows an alert. With no selectedSong nothing is sent and the form
          // stays open.
          if (giftPhone.equals("")) {
            showAlert("Thong bao", "Ban phai nhap so dien thoai!");
            return;
          }
          else if (selectedSong != null) {
            targetNumber = selectedSong.code;
            sendSmsInBackground();
          }
        }
        else {
          giftMode = false;
          showResumeScreen();
        }
      }
      else if (displayable == searchForm) {
        if (command.getCommandType() == Command.OK) {
          searchText = searchField.getString();
          if (searchText.equals("")) {
            showAlert("Thong bao", "Ban phai nhap ten bai hat!");
            return;
          }
          else {
            // The typed name goes to the karaoke service as the SMS text.
            targetNumber = searchText;
            sendSmsInBackground();
          }
        }
        else {
          giftMode = false;
          showResumeScreen();
        }
      }
      else if (displayable == giftSongList) {
        switch (command.getCommandType()) {
          // Leaving the gift list ends gift mode.
          case Command.BACK:
            giftMode = false;
            display.setCurrent(manageList);
            return;
          // "Nhap ma so" (enter code) opens the code form with returnScreen set, so its Back
          // returns to this list. giftMode stays true, so its OK asks for a phone number.
          case Command.ITEM:
            returnScreen = giftSongList;
            display.setCurrent(addSongForm);
            return;
          default:
            int idx = giftSongList.getSelectedIndex();
            if (idx == -1) {
              return;
            }
            String selectedName = giftSongList.getString(idx);
            // Matches by displayed name, so when two songs share a name the last one wins. With no
            // match, selectedSong keeps its earlier value.
            for (int i = 0; i < ListSongName.length; i++) {
              if (ListSongName[i].name.equals(selectedName)) {
                selectedSong = ListSongName[i];
              }
            }
            returnScreen = giftSongList;
            showGiftPhoneForm();
            return;
        }
      }
      else if (displayable == addSongForm) {
        switch (command.getCommandType()) {
          case Command.BACK:
            giftMode = false;
            showResumeScreen();
            break;
          case Command.OK:
            // In gift mode the typed code becomes a nameless entry, for example code 1234 gives
            // name "" and code "1234", and the phone number is asked next.
            if (giftMode) {
              selectedSong = new SongEntry("", songCodeField.getString());
              showGiftPhoneForm();
              break;
            }
            returnScreen = manageList;
            targetNumber = songCodeField.getString();
            sendSmsInBackground();
            break;
        }
      }
      else if (displayable == manageForm) {
        if (command == singCommand) {
          // The checkbox states are copied into the entries before playback, so the player sees
          // the current ticks.
          saveSelection();
          setActiveCanvas();
        }
        else if (command == addSongCommand) {
          setActiveSendSMS();
        }
        else if (command == saveSelectionCommand) {
          saveSelection();
          songStore.saveSongs(ListSongName);
        }
        else if (command == deleteSelectedCommand) {
          // The flags line up with ListSongName indexes, so removeSelected receives per-entry
          // choices, and the checklist is then rebuilt from the returned array.
          ListSongName =
            songStore.removeSelected(getSelectArray(), ListSongName);
          manageListSong();
        }
        else if (command == exitCommand) {
          setActiveManage();
        }
        else if (command == selectAllCommand) {
          for (int i = 0; i < songChoices.size(); i++) {
            songChoices.setSelectedIndex(i, true);
          }
          // The select-all and deselect-all commands are swapped so only the one that applies is
          // offered.
          manageForm.removeCommand(selectAllCommand);
          manageForm.addCommand(deselectAllCommand);
        }
        else if (command == deselectAllCommand) {
          for (int i = 0; i < songChoices.size(); i++) {
            songChoices.setSelectedIndex(i, false);
          }
          manageForm.removeCommand(deselectAllCommand);
          manageForm.addCommand(selectAllCommand);
        }
        else if (command == invertSelectionCommand) {
          for (int i = 0; i < songChoices.size(); i++) {
            if (songChoices.isSelected(i)) {
              songChoices.setSelectedIndex(i, false);
            }
            else {
              songChoices.setSelectedIndex(i, true);
            }
          }
        }
      }
      else if (displayable == notifyForm) {
        // "Khong" (no) drops any gift state and resumes; the other command sends again. Both clear
        // messageBusy first so the next screens are not blocked.
        if (command == noCommand) {
          if (giftMode) {
            giftPhone = "";
            giftMode = false;
            selectedSong = null;
          }
          messageBusy = false;
          showResumeScreen();
        }
        else {
          messageBusy = false;
          sendSmsInBackground();
        }
      }

    }
    catch (Exception e) {
    }
  }

  public void notifyIncomingMessage(MessageConnection conn) {
    // When a message arrives during playback, the player becomes the screen to return to after the
    // download flow.
    if (canvasScreen.playing) {
      returnScreen = canvasScreen;
    }
    // The download runs on its own thread so the message callback returns at once.
    SongDownloader sd = new SongDownloader(this, conn);
    sd.start();
  }

  /**
   * Keeps the select-all/deselect-all command in step with manual ticks. With 3 items all ticked,
   * count 3 equals size 3, so deselect-all is shown. An empty list also counts as all ticked.
   */
  public void itemStateChanged(Item item) {
    if (item == songChoices) {
      int count = 0;
      for (int i = 0; i < songChoices.size(); i++) {
        if (songChoices.isSelected(i)) {
          count++;
        }
      }
      if (count == songChoices.size()) {
        manageForm.removeCommand(selectAllCommand);
        manageForm.addCommand(deselectAllCommand);
      }
      else {
        manageForm.removeCommand(deselectAllCommand);
        manageForm.addCommand(selectAllCommand);
      }
    }
  }

  private void sendSmsInBackground() {
    isSending = false;

    // show gauge
    showGauge("Send SMS", "Dang gui tin ....");

    // The old thread reference is only dropped, not stopped, before a new sender starts.
    if (workerThread != null) {
      workerThread = null;
    }

    // The task receives this MIDlet, and targetNumber, giftPhone and giftMode are set before this
    // call.
    Runnable smsSenderTask = new SmsSenderTask(this);
    workerThread = new Thread(smsSenderTask);
    workerThread.start();
  }

  /**
   * One flag a song; a song with an empty name is not listed, and one added after the list was
   * shown has no tick, so neither is flagged.
   */
  public boolean[] getSelectArray() {
    boolean[] flags = new boolean[ListSongName.length];
    // choice walks the checklist while i walks the array, mirroring manageListSong. For names "A",
    // "", "B" and 2 choices, flags are choice 0, false, choice 1.
    for (int i = 0, choice = 0; i < flags.length; i++) {
      if (!ListSongName[i].name.equals("") && choice < songChoices.size()) {
        flags[i] = songChoices.isSelected(choice++);
      }
    }
    return flags;
  }

  /**
   * Copies checkbox states back to the listed song entries; a song with an empty name keeps its
   * state.
   */
  private void saveSelection() {
    boolean[] flags = getSelectArray();
    for (int i = 0; i < flags.length; i++) {
      if (ListSongName[i].name.equals("")) {
        continue;
      }
      if (flags[i]) {
        ListSongName[i].selected = true;
      }
      else {
        ListSongName[i].selected = false;
      }
    }
  }

  public void showGauge(String title, String label) {
    // Skips the progress form while a dialog awaits an answer, so the dialog stays in view.
    if (isDisplayBusy()) {
      return;
    }
    // Not recording the progress form itself keeps resume from landing back on it.
    if (display.getCurrent() != frmGauge) {
      previousScreen = display.getCurrent();
    }
    display.setCurrent(frmGauge);
    frmGauge.setTitle(title);
    progressGauge.setLabel(label);
  }

  public boolean isDisplayBusy() {
    // True while a rename, download or alert dialog awaits the user, or while messageBusy is set.
    if (renameShowing || downloadShowing || alertShowing || messageBusy) {
      return true;
    }
    return false;
  }

  /**
   * Rebuilds the form on each call with the conflicting name prefilled. The user's answer appears
   * later through isSubmitRenameForm, sNewSongName and bCancelDownload.
   */
  public void showRenameForm(String songName) {
    if (isDisplayBusy()) {
      return;
    }
    renameShowing = true;
    renameSubmitted = false;
    renameForm = new Form("Ten bai hat");
    renameField = new TextField("Ten moi", songName, 30, TextField.ANY);
    renameForm.append(new StringItem("",
      "Ten bai hat da co trong list! Ban co dat ten file khac?"));
    renameForm.append(renameField);
    renameForm.addCommand(new Command("Doi ten", Command.OK, 1));
    renameForm.addCommand(new Command("Khong tai", "Khong tai bai hat",
      Command.CANCEL, 2));
    renameForm.setCommandListener(this);
    if (display.getCurrent() != frmGauge) {
      previousScreen = display.getCurrent();
    }
    display.setCurrent(renameForm);
  }

  public boolean isSubmitRenameForm() {
    return renameSubmitted;
  }

  public void showAlert(String title, String info) {
    if (isDisplayBusy()) {
      return;
    }
    alertShowing = true;
    if (display.getCurrent() != frmGauge) {
      previousScreen = display.getCurrent();
    }
    // Timeout FOREVER keeps the alert until OK. That OK is BACK-typed and reaches commandAction
    // through the displayable == alert branch.
    alert = new Alert(title, info, null, null);
    alert.setTimeout(Alert.FOREVER);
    alert.addCommand(new Command("OK", Command.BACK, 1));
    alert.setCommandListener(this);
    display.setCurrent(alert);
  }

  public void showDownloadSong(String ten, String ma) {
    if (isDisplayBusy()) {
      return;
    }
    downloadShowing = true;
    // Reset to 0 so a caller reading getSubmitDownloadForm sees "pending" until a command arrives.
    downloadChoice = 0;
    downloadForm = new Form("Tai bai hat");
    String sHoi = "Tai bai hat \"" + ten + "\" (ma so " + ma + ")?";
    downloadForm.append(new StringItem("", sHoi));
    downloadForm.addCommand(new Command("Tai", "Tai bai hat",
      Command.OK, 1));
    downloadForm.addCommand(new Command("De sau",
      "Luu tin de tai sau", Command.CANCEL, 2));
    downloadForm.setCommandListener(this);
    if (display.getCurrent() != frmGauge) {
      previousScreen = display.getCurrent();
    }
    display.setCurrent(downloadForm);
  }

  public int getSubmitDownloadForm() {
    return downloadChoice;
  }

  /**
   * Rebuilds the checklist from the array, skipping nameless entries and ticking the selected
   * ones, so its positions match getSelectArray.
   */
  public void manageListSong() {
    if (ListSongName == null) {
      showAlert("Loi ung dung",
        "Loi chuong trinh. Error: ListSongName == null");
      return;
    }
    songChoices.deleteAll();
    for (int i = 0; i < ListSongName.length; i++) {
      String tenbaihat = ListSongName[i].name;
      if (tenbaihat.equals(""))
        continue;
      songChoices.append(tenbaihat, noteIcon);
      if (ListSongName[i].selected) {
        songChoices.setSelectedIndex(songChoices.size() - 1, true);
      }
    }
    display.setCurrent(manageForm);
  }

  public void showResumeScreen() {
    if (isDisplayBusy()) {
      System.out.println("isDisplayBusy");
      return;
    }
    // returnScreen takes priority and is consumed together with previousScreen. Returning to the
    // gift list turns gift mode back on.
    if (returnScreen != null) {
      System.out.println("resumeScreen2:" + returnScreen.toString());
      display.setCurrent(returnScreen);
      if (returnScreen == giftSongList) {
        giftMode = true;
      }
      returnScreen = null;
      previousScreen = null;
    }
    else if (previousScreen == null || previousScreen == frmGauge ||
      previousScreen == alert || previousScreen == renameForm ||
      previousScreen == downloadForm || previousScreen == giftPhoneForm) {
      setActiveMenu();
    }
    else {
      System.out.println("resumeScreen:" + previousScreen.toString());
      display.setCurrent(previousScreen);
      previousScreen = null;
    }
  }

  public void showSentItems() {
    if (sentItems == null) {
      sentItems = SongStore.loadSentItems();
    }
    sentItemsList = new List("Tin gui di", List.IMPLICIT);
    // A failed load leaves sentItems null, so the next visit tries the store again.
    if (sentItems == null) {
      showAlert("Loi ung dung",
        "Loi chuong trinh. Error: listSentItem == null");
      return;
    }
    for (int i = 0; i < sentItems.length; i++) {
      sentItemsList.append(sentItems[i].label, null);
    }
    // A placeholder row is shown when the list is empty, and the detail and delete commands are
    // added only when items exist.
    if (sentItems.length == 0) {
      sentItemsList.append("Khong co tin luu", null);
    }
    sentItemsList.setCommandListener(this);
    sentItemsList.addCommand(new Command("Quay lai", Command.BACK, 1));
    if (sentItems.length > 0) {
      sentItemsList.addCommand(new Command("Chi tiet", Command.HELP, 2));
      sentItemsList
        .addCommand(new Command("Xoa", Command.ITEM, 3));
    }
    display.setCurrent(sentItemsList);
  }

  public void showSongUrl() {
    if (songUrls == null) {
      songUrls = SongStore.loadSongUrls();
    }
    songUrlList = new List("Tin da nhan", List.IMPLICIT);
    if (songUrls == null) {
      showAlert("Loi ung dung",
        "Loi chuong trinh. Error: listSongUrl == null");
      return;
    }
    for (int i = 0; i < songUrls.length; i++) {
      songUrlList.append(songUrls[i].label, null);
    }
    if (songUrls.length == 0) {
      songUrlList.append("Khong co tin luu", null);
    }
    songUrlList.setCommandListener(this);
    songUrlList.addCommand(new Command("Quay lai", Command.BACK, 1));
    if (songUrls.length > 0) {
      songUrlList.addCommand(new Command("Tai bai hat",
        Command.OK, 2));
      songUrlList.addCommand(new Command("Chi tiet", Command.HELP, 3));
      songUrlList
        .addCommand(new Command("Xoa", Command.ITEM, 4));
    }
    display.setCurrent(songUrlList);
  }

  public void showSentItemDetail(SmsItem item) {
    detailForm = new Form("Tin da gui");
    detailForm.append(item.text + " (thoi gian gui " + item.time
      + ")");
    detailForm.addCommand(new Command("Quay lai", Command.BACK, 1));
    // The STOP-typed "Xoa" and the other commands go to detailListener, which is told the item and
    // whether it is a sent message.
    detailForm.addCommand(new Command("Xoa", Command.STOP, 2));
    detailForm.setCommandListener(detailListener);
    detailListener.sentMode = true;
    detailListener.selectedItem = item;
    display.setCurrent(detailForm);
  }

  public void showSongUrlDetail(SmsItem item) {
    detailForm = new Form("Tin nhan ve");
    detailForm.append(item.text + " (thoi gian nhan " + item.time
      + ")");
    // The download command is offered only when the message text is non-empty.
    if (!item.text.equals("")) {
      detailForm.addCommand(new Command("Tai bai hat",
        Command.OK, 1));
    }
    detailForm.addCommand(new Command("Quay lai", Command.BACK, 1));
    detailForm.addCommand(new Command("Xoa", Command.STOP, 2));
    detailForm.setCommandListener(detailListener);
    detailListener.sentMode = false;
    detailListener.selectedItem = item;
    display.setCurrent(detailForm);
  }

  public void delSendItem(SmsItem item) {
    // After the store deletes the record, the cache is rebuilt without entries of that id. For
    // example, 3 items minus id 5 leaves 2, and the list is redrawn in either case.
    if (SongStore.deleteSentItem(item.id)) {
      SmsItem[] remaining = new SmsItem[sentItems.length - 1];
      int j = 0;
      for (int i = 0; i < sentItems.length; i++) {
        if (sentItems[i].id != item.id) {
          remaining[j] = sentItems[i];
          j++;
        }
      }
      sentItems = remaining;
      System.gc();
    }
    showSentItems();
  }

  public void delSongUrl(SmsItem item) {
    // Same as delSendItem, applied to the received-message cache and its store.
    if (SongStore.deleteSongUrl(item.id)) {
      SmsItem[] remaining = new SmsItem[songUrls.length - 1];
      int j = 0;
      for (int i = 0; i < songUrls.length; i++) {
        if (songUrls[i].id != item.id) {
          remaining[j] = songUrls[i];
          j++;
        }
      }
      songUrls = remaining;
      System.gc();
    }
    showSongUrl();
  }

  public void downloadSongFromUrl(SmsItem item) {
    // The stored url holds a file name and a code separated by the first '#'. For example,
    // "song#123" downloads file "song" from Config.pushUrl followed by "123".
    int idx = item.url.indexOf("#");
    if (idx == -1) {
      showAlert("Loi ung dung", "Ung dung co loi! Tin luu khong chinh xac.");
      return;
    }
    String tenfile = item.url.substring(0, idx);
    String maso = item.url.substring(idx + 1);
    SongDownloader songDown =
      new SongDownloader(this, tenfile,
        Config.pushUrl + maso, item.id);
    songDown.start();
  }

  public void showListNewSong() {
    // With no downloaded list yet this returns without changing the screen.
    if (listNewSong == null)
      return;
    newSongList = new List("DS bai hat moi", List.IMPLICIT);
    for (int i = 0; i < listNewSong.length; i++) {
      // Rows are "name - code" in listNewSong order, so a selected index maps straight back to its
      // entry.
      newSongList.append(listNewSong[i].name + " - " +
        listNewSong[i].code, null);
    }
    newSongList.addCommand(new Command("Tai ve", Command.OK, 1));
    newSongList.addCommand(new Command("Gui tang", Command.HELP, 1));
    newSongList.addCommand(new Command("Quay lai", Command.BACK,
      2));
    newSongList.setCommandListener(this);
    display.setCurrent(newSongList);
  }

  public void downloadListSong() {
    // Fetching the list runs on its own thread so the UI stays responsive.
    ListDownloader ld = new ListDownloader(this);
    ld.start();
  }

  private void showGiftPhoneForm() {
    giftPhoneForm = new Form("So DT gui tang");
    // A fresh field each time clears the previously typed phone number.
    giftPhoneField =
      new TextField("Nhap so dien thoai", null, 12, TextField.NUMERIC);
    giftPhoneForm.append(giftPhoneField);
    giftPhoneForm.addCommand(new Command("Gui", Command.OK, 1));
    giftPhoneForm.addCommand(new Command("Quay lai", Command.BACK, 1));
    giftPhoneForm.setCommandListener(this);
    display.setCurrent(giftPhoneForm);
  }

  private void showGiftSongList() {
    giftMode = true;
    giftSongList = new List("Chon bai gui tang", List.IMPLICIT);
    // Only songs with a code are offered for gifting. The choice is later matched back by name in
    // commandAction.
    for (int i = 0; i < ListSongName.length; i++) {
      if (!ListSongName[i].code.equals(""))
        giftSongList.append(ListSongName[i].name, noteIcon);
    }
    giftSongList.addCommand(new Command("Chon", Command.OK, 1));
    giftSongList.addCommand(new Command("Nhap ma so",
      Command.ITEM, 2));
    giftSongList.addCommand(new Command("Quay lai", Command.BACK, 2));
    giftSongList.setCommandListener(this);
    display.setCurrent(giftSongList);
  }
}
