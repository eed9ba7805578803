/*
 * Shows a form for editing the stored player name and code, then returns to a given canvas.
 * showForm fills the two fields from GameSave, adds OK and back commands and makes the form
 * current. commandAction, the listener for those commands, writes the entered values back to
 * GameSave and saves on OK, or clears the result fields on any other command. It then empties the
 * form and shows the return canvas again, and the public active flag is 1 only between these two
 * calls.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
The NameInputForm shows a PlayerName TextField, so the user can enter her name
*/

public class NameInputForm extends Form implements CommandListener
{
   public static final int MODE_PASSWORD=1;
   public static final int MODE_ALT=2;
   public static final int MODE_THIRD=3;
   public static final int MODE_TEXT=4;
   
   /**
    * Mode given to showForm; commandAction reads it again to decide whether the fields are
    * checked.
    */
   private int inputMode;
   
   private MIDlet midlet=null;
   private Canvas returnCanvas=null;
   
   private TextField firstField;
   public String firstValue;
   
   private TextField secondField;
   public String secondValue;
   
   private Command okCommand;
   private Command cancelCommand;
   
   public int active=0;
   
   public NameInputForm(MIDlet midlet, Canvas returnCanvas)
   {
      super(GameSave.texts.getText(1));
      this.midlet=midlet;
      this.returnCanvas=returnCanvas;
      
      this.firstValue=null;
      this.secondValue=null;
      
      this.okCommand=null;
      this.cancelCommand=null;
      
      this.active=0;
   }
   
   public void show(int inputMode)
   {
      showForm(inputMode,null);
   }
   
   public void showForm(int inputMode, String question)
   {
      this.inputMode=inputMode;
      
      firstValue=GameSave.playerName;
      secondValue=GameSave.playerCode;
      
      // Only MODE_PASSWORD and MODE_TEXT build fields and commands; any other mode shows the form
      // with no items. The two modes differ only in masking the second field and in the text id of
      // the OK label. Items are appended, so this relies on commandAction's deleteAll having
      // emptied the form since the last call.
      switch(this.inputMode) {
         case MODE_PASSWORD:
            firstField=new TextField(GameSave.texts.getText(31)+":",firstValue,
               30,TextField.ANY);
            secondField=new TextField(GameSave.texts.getText(32)+":",secondValue,
               30,TextField.PASSWORD);
               
            if(question!=null) {
               append(question);
            }
            append(firstField);
            append(secondField);
            append(GameSave.texts.getText(103));
            
            okCommand=new Command(GameSave.texts.getText(29),Command.OK,1);
            cancelCommand=new Command(GameSave.texts.getText(102),Command.BACK,2);
               
            addCommand(okCommand);
            addCommand(cancelCommand);
            
            setCommandListener(this);
            break;
         case MODE_TEXT:
            firstField=new TextField(GameSave.texts.getText(31)+":",firstValue,
               30,TextField.ANY);
            secondField=new TextField(GameSave.texts.getText(32)+":",secondValue,
               30,TextField.ANY);
               
            if(question!=null) {
               append(question);
            }
            append(firstField);
            append(secondField);
            append(GameSave.texts.getText(103));
            
            okCommand=new Command(GameSave.texts.getText(30),Command.OK,1);
            cancelCommand=new Command(GameSave.texts.getText(102),Command.BACK,2);
               
            addCommand(okCommand);
            addCommand(cancelCommand);
            
            setCommandListener(this);
            break;
         default:
            break;
      }
      
      if(Display.getDisplay(midlet).getCurrent()!=this) {
         Display.getDisplay(midlet).setCurrent(this);
      }
      
      this.active=1;
   }
   
   public void commandAction(Command command, Displayable displayable)
   {
      if(command==okCommand) {
         switch(this.inputMode) {
            case MODE_PASSWORD:
            case MODE_TEXT:
               // Both fields must be non-blank after trimming for the edits to be kept; otherwise
               // firstValue and secondValue still hold what was loaded from GameSave, so the old
               // values are saved again. The untrimmed strings are stored.
               if(firstField.getString().trim().length()>0&&secondField.getString().trim()
                     .length()>0) {
                  firstValue=firstField.getString();
                  secondValue=secondField.getString();
               }
               break;
            default:
               break;
         }
         
         GameSave.playerName=firstValue;
         GameSave.playerCode=secondValue;
         GameSave.saveGame();
      }
      else {
         // Any command other than OK discards the result without touching GameSave.
         firstValue=null;
         secondValue=null;
      }
      
      secondField=null;
      firstField=null;
      
      // Commands are removed while their references are still set, then dropped, so the next
      // showForm adds fresh ones.
      removeCommand(okCommand);
      removeCommand(cancelCommand);
      
      cancelCommand=null;
      okCommand=null;
      
      deleteAll();
      
      if(Display.getDisplay(midlet).getCurrent()!=returnCanvas) {
         Display.getDisplay(midlet).setCurrent(returnCanvas);
      }
      
      this.active=0;
   }
}
