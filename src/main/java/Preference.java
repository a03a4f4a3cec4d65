/*
 * Keeps the application's settings in a JFace PreferenceStore and shows them in a four-page
 * preference dialog. The constructor picks the config file from the class path and registers
 * defaults, and load() reads the file and caches the two sound timings, which their getters return
 * while the other getters read the store directly. open() builds the pages, whose test buttons
 * call back into alertUSB. The inner Update thread polls the hardware and refreshes the hardware
 * group's status until the shell is disposed. It reads gHard, which is only assigned when the
 * sound page creates its field editors, so it relies on that page having been built first.
 */
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.preference.ScaleFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class Preference extends Thread {

  public AlertUSB alertUSB;

  /**
   * Filled from the store by load() and overwritten live by the sound-page scales, so the getters
   * report the slider position even before the dialog is confirmed.
   */
  private int noticeSoundLen;
  private int noticeSoundCyc;

  private StringFieldEditor netAddr;
  private Text netAddrExtract;

  /**
   * Kept as fields so the Update thread can reach the hardware group's children after the page is
   * built.
   */
  private Group gDialog;
  private Group gWave;
  private Group gBeep;
  private Group gHard;

  private PreferenceStore ps;
  private boolean isUnix;
  private Shell shell;
  private PreferenceDialog dialog;

  public class NoticeSoundPage extends FieldEditorPreferencePage {

    private NoticeSoundPage() {
      super("AlertUSB - 一般通知", FieldEditorPreferencePage.GRID);
    }

    /**
     * Children are created in a fixed order: checkbox, test button (index 1), status label (index
     * 2). Other code indexes getChildren() by these positions, so the order must not change.
     */
    private Group createGroup(String name, // グループ名
        String key, // 選択項目
        SelectionListener sl // テストボタンのリスナー
    ) {

      Group g = new Group(getFieldEditorParent(), SWT.SHADOW_IN);
      g.setText(name);

      addField(new BooleanFieldEditor(key, "通知する", g));

      Button b = new Button(g, SWT.PUSH);
      b.setText("テスト");
      b.addSelectionListener(sl);

      new Label(g, SWT.NONE); // 状態表示用ラベル

      g.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      return g;
    }

    @Override
    protected void createFieldEditors() {

      gDialog = createGroup("ダイヤログ", "notice.dialog",
          new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
              alertUSB.alertDialog(1);
            }
          }
      );

      gWave = createGroup("Waveサウンド", "notice.wave",
          new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
              alertUSB.alertWave(1);
            }
          }
      );


      gBeep = createGroup("BEEP回路", "notice.beep",
          new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
              alertUSB.alertBeep(1);
            }
          }
      );

      // Index 2 is the status label that createGroup added last.
      Label l = (Label) gBeep.getChildren()[2];
      Beep beep = new Beep();
      if (beep.isReady()) {
        l.setText("ドライバあり");
      } else {
        l.setText("ドライバなし");
        // Without a driver only the test button at index 1 is disabled; the checkbox stays usable.
        gBeep.getChildren()[1].setEnabled(false);
      }

      gHard = createGroup("専用ハード", "notice.hard",
          new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
              alertUSB.alertHard(1);
            }
          }
      );

      // The hardware test button is left enabled here; Update later enables or disables it as the
      // device comes and goes.
      l = (Label) gHard.getChildren()[2];
      Hard hard = new Hard();
      if (hard.isReady()) {
        l.setText("ハード接続");
      } else {
        l.setText("ハードなし");
      }
      new Update().start();

      // サウンド

      Group g = new Group(getFieldEditorParent(), SWT.SHADOW_IN);
      g.setText("サウンド共通");
      GridData gd = new GridData(GridData.FILL_HORIZONTAL);
      // A span of 4 fills one whole row of the four-column grid set in createContents, below the
      // four notice groups.
      gd.horizontalSpan = 4;
      g.setLayoutData(gd);

      // 音の長さ
      final ScaleFieldEditor sf1 = new ScaleFieldEditor("notice.sound.len",
          "発音時間" + noticeSoundLen + "(ms)", g,
          0, 5000, 50, 500);
      // The label shows the cached value from when the page was built, so load() should have run
      // first, or it reads 0. The range is 0 to 5000 ms in steps of 50, with a page step of 500.
      Scale s1 = sf1.getScaleControl();
      s1.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e) {
          // The value is copied into the cached field on every move, so noticeSoundLen() changes
          // at once rather than only on OK.
          noticeSoundLen = s1.getSelection();
          sf1.setLabelText("発音時間" + noticeSoundLen + "(ms)");
        }
      });
      addField(sf1);

      // 音の周期
      final ScaleFieldEditor sf2 = new ScaleFieldEditor("notice.sound.cyc",
          "断続周期" + noticeSoundCyc + "(ms)", g,
          10, 1000, 5, 100);
      // The cycle scale runs from 10 to 1000 ms in steps of 5, with a page step of 100, and
      // updates its cached field the same way.
      Scale s2 = sf2.getScaleControl();
      s2.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e) {
          noticeSoundCyc = s2.getSelection();
          sf2.setLabelText("断続周期" + noticeSoundCyc + "(ms)");
        }
      });
      addField(sf2);
    }

    @Override
    protected Control createContents(Composite parent) {
      // The superclass builds and fills the field editor parent. Resetting it to four columns
      // afterwards puts the four notice groups side by side.
      Composite c = (Composite) super.createContents(parent);
      GridLayout gl = new GridLayout();
      gl.numColumns = 4;
      c.setLayout(gl);
      return c;
    }
  }

  public class NoticeNetPage extends FieldEditorPreferencePage {

    private NoticeNetPage() {
      super("AlertUSB - ネット通知", FieldEditorPreferencePage.GRID);
    }

    protected void createFieldEditors() {

      addField(new BooleanFieldEditor("notice.net", "ネットワーク",
          getFieldEditorParent()));

      // 通知先アドレス
      netAddr = new StringFieldEditor("notice.net.addr", "アドレス",
          getFieldEditorParent());
      addField(netAddr);

      // テストボタン
      Button b = new Button(getFieldEditorParent(), SWT.PUSH);
      b.setText("テスト");
      b.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e) {
          alertUSB.alertNet(1);
        }
      });

      // 展開後のURL表示
      netAddrExtract = new Text(getFieldEditorParent(), SWT.BORDER);
      netAddrExtract.setEditable(false);
      // Each edit passes the raw address through alertUSB.net.getURL and shows the expanded result
      // in the read-only field. pack() resizes that field to fit the new text.
      netAddr.getTextControl(getFieldEditorParent())
      .addModifyListener(new ModifyListener() {
        public void modifyText(ModifyEvent e) {
          String s = alertUSB.net.getURL(netAddr.getStringValue());
          netAddrExtract.setText(s);
          netAddrExtract.pack();
        }
      });

    }
  }

  public class WatchPage extends FieldEditorPreferencePage {

    private WatchPage() {
      super("AlertUSB - 監視デバイス", FieldEditorPreferencePage.GRID);
    }

    protected void createFieldEditors() {
      addField(new BooleanFieldEditor("watch.usb", "USBメモリ",
          getFieldEditorParent()));
      addField(new BooleanFieldEditor("watch.dvd", "CD/DVDドライブ",
          getFieldEditorParent()));
    }
  }

  public class AboutPage extends FieldEditorPreferencePage {

    private AboutPage() {
      super("AlertUSB - about", FieldEditorPreferencePage.GRID);
    }

    protected void createFieldEditors() {
      // A read-only multi-line text holding the version and credits; it binds no store key.
      Text t = new Text(getFieldEditorParent(), SWT.MULTI);
      t.setEditable(false);
      t.setText("Version 20140830\n" + "http://alertusb.example/AlertUSB/\n"
          + "\n" + "(C) Taro Yamada, \n" + "John Smith (inpout32.dll), \n"
          + "Jane Doe (wave sound BEEP), \n" + "KSL Embedded (USB access), \n"
          + "Alex Sample (JNA), \n" + "Eclipse Foundation Software (SWT)");

      t.pack();
    }
  }

  public Preference(AlertUSB a, Shell s) {

    alertUSB = a;
    shell = s;

    // If the class path has several entries or is not a jar, the file AlertUSB.rc is opened
    // relative to the working directory. Otherwise the "jar$" pattern swaps only the trailing
    // extension, so /opt/AlertUSB.jar becomes /opt/AlertUSB.rc.
    String cf = System.getProperty("java.class.path");
    if (cf.contains(File.pathSeparator) || !cf.endsWith(".jar")){ // jar単体での起動ではない
      cf = "AlertUSB.rc";
    }else{ // jar単体での起動 : jarと同名の設定ファイル
      cf = cf.replaceFirst("jar$", "rc");
    }
    System.out.println("config file : " + cf);
    ps = new PreferenceStore(cf);

    // 各設定値の初期値
    ps.setDefault("notice.dialog", true);
    ps.setDefault("notice.wave", true);
    ps.setDefault("notice.beep", true);
    ps.setDefault("notice.sound.len", 2500);
    ps.setDefault("notice.sound.cyc", 100);
    ps.setDefault("notice.net.protocol", "http://");
    ps.setDefault("watch.usb", true);

    // オーバライドされる可能性があるもの
    isUnix = File.separatorChar == '/';
    if (isUnix)
      setDefaultUnix();
    else
      setDefaultWin();
  }

  // Unixの場合
  private void setDefaultUnix() {
    // setDefault replaces the earlier true, so the beep circuit starts off on Unix.
    ps.setDefault("notice.beep", false);
  }

  // Windowsの場合
  private void setDefaultWin() {
  }


  public boolean isUnix() {
    return isUnix;
  }

  public boolean noticeDialog() {
    return ps.getBoolean("notice.dialog");
  }

  public boolean noticeWave() {
    return ps.getBoolean("notice.wave");
  }

  public boolean noticeBeep() {
    return ps.getBoolean("notice.beep");
  }

  public boolean noticeHard() {
    return ps.getBoolean("notice.hard");
  }

  public int noticeSoundLen() {
    return noticeSoundLen;
  }

  public int noticeSoundCyc() {
    return noticeSoundCyc;
  }

  public boolean noticeNet() {
    return ps.getBoolean("notice.net");
  }

  public String noticeNetProtocol() {
    return ps.getString("notice.net.protocol");
  }

  public String noticeNetAddr() {
    return ps.getString("notice.net.addr");
  }

  public boolean watchUSB() {
    return ps.getBoolean("watch.usb");
  }

  public boolean watchDVD() {
    return ps.getBoolean("watch.dvd");
  }

  /**
   * Returns false when the file is missing or unreadable, leaving the defaults in force. The two
   * timings are copied afterwards in every case, so they hold either the file's values or the
   * defaults (2500 and 100).
   */
  public boolean load() {
    boolean rc = true;
    try{
      ps.load();
    } catch (FileNotFoundException e) {
      rc = false;
    } catch (IOException e) {
      e.printStackTrace();
      rc = false;
    }
    noticeSoundLen = ps.getInt("notice.sound.len");
    noticeSoundCyc = ps.getInt("notice.sound.cyc");

    return rc;
  }

  /**
   * Each call builds a fresh manager and fresh pages, so the group fields are reassigned when the
   * sound page is created again.
   */
  public void open() {
    PreferenceManager pm = new PreferenceManager();
    pm.addToRoot(new PreferenceNode("notice-sound", new NoticeSoundPage()));
    pm.addToRoot(new PreferenceNode("notice-net", new NoticeNetPage()));
    pm.addToRoot(new PreferenceNode("watch", new WatchPage()));
    pm.addToRoot(new PreferenceNode("about", new AboutPage()));

    dialog = new PreferenceDialog(shell, pm);
    // The pages' field editors load from and store into this same store.
    dialog.setPreferenceStore(ps);
    dialog.open();
  }

  /**
   * Polls every 500 ms while the shell is alive. connect starts true, so if no hardware is found
   * on the first pass, the label switches to "ハードなし" and the test button is disabled. After that,
   * widgets change only when the state flips. On Unix the hardware is always treated as absent.
   */
  class Update extends Thread {
    private boolean connect = true;

    @Override
    public void run() {
      while (!shell.isDisposed()) {
        System.out.println("running...");
        final boolean ready = !isUnix() && new Hard().isReady();
        // SWT only accepts widget calls on the UI thread, so the status change is queued there.
        try {
          shell.getDisplay().asyncExec(new Runnable() {
            public void run() {
              if (gHard.isDisposed())
                return;
              Label l = (Label) gHard.getChildren()[2];
              if (ready) {
                if (!connect) {
                  l.setText("ハード接続");
                  gHard.getChildren()[1].setEnabled(true);
                  gHard.redraw();
                  connect = true;
                }
              } else {
                if (connect) {
                  l.setText("ハードなし");
                  gHard.getChildren()[1].setEnabled(false);
                  gHard.redraw();
                  connect = false;
                }
              }
            }
          });
        } catch (SWTException e) { // the display is gone
          break;
        }
        // An interruption is only printed and the loop goes on; the thread stops only once the
        // shell is disposed.
        try {
          sleep(500);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
      System.out.println("running... stopped");
    }
  }
}
