/*
 * A menu entry showing a text label, followed by a best time from GameSave.highScores when one is
 * stored. init builds the string and measures it, and must run before draw, which picks a color
 * from the focus and enabled state and draws the text at the position set through setX and setY.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import game.ui.Action;
import game.ui.FocusableWidget;
import game.ui.MenuPage;
import game.ui.TextSource;

public class TimeRecordItem
   extends FocusableWidget
{
   private TextSource textSource;
   private int index;
   private String text;
   private short recordIndex;
   
   private Graphics graphics;
   
   /**
    * Shared by every item; drawn only beside disabled entries, and skipped while null.
    */
   private static Image icon;
   
   private int x;
   private int y;
   private int width;
   private int height;
   
   public TimeRecordItem(TextSource textSource, int index, short recordIndex, Graphics graphics, Action action)
   {
      super(action);
      this.textSource=textSource;
      this.index=index;
      this.recordIndex=recordIndex;
      this.graphics=graphics;
   }
   
   public static void setIcon(Image img)
   {
      icon=img;
   }
   
   public void draw()
   {
      if(focused) {
         graphics.setColor(0xF5C501);
      }
      else if(isEnabled()) {
         graphics.setColor(0xFFFFFF);
      }
      else {
         if(icon!=null) {
            // Anchor 0 places the icon's top-left corner 10 pixels left of the text and 2 pixels
            // lower.
            graphics.drawImage(icon,x-10,y+2,0);
         }
         graphics.setColor(0xAAAAAA);
      }
      graphics.drawString(text,x,y,0);
      
      super.draw();
   }
   
   public boolean isVisible()
   {
      return true;
   }
   
   public int getHeight()
   {
      return height;
   }
   
   public int getWidth()
   {
      return width;
   }
   
   public int getX()
   {
      return this.x;
   }
   
   public int getY()
   {
      return this.y;
   }
   
   public void setX(int x)
   {
      this.x=x;
   }
   
   public void setY(int y)
   {
      this.y=y;
   }
   
   public void init(MenuPage nav)
   {
      // Scores are milliseconds, and 0 or less means no record. For 83456: minutes 1, seconds
      // 83-60=23, hundredths 8345-6000-2300=45, giving " | 1:23:45".
      if(GameSave.highScores[this.recordIndex]>0){
         int minutes=(int)GameSave.highScores[this.recordIndex]/60000;
         int seconds=(int)GameSave.highScores[this.recordIndex]/1000-minutes*60;
         int hundredths=(int)GameSave.highScores[this.recordIndex]/10-minutes*6000-100*seconds;

         String record=" | "+minutes;
         if(seconds<10){
            record+=":0"+seconds;
         }else{
            record+=":"+seconds;
         }

         if(hundredths<10){
            record+=":0"+hundredths;
         }else{
            record+=":"+hundredths;
         }

         this.text=textSource.getText(this.index)+record;
      }else{
         this.text=textSource.getText(this.index);
      }
      // Size is measured with the small plain proportional font, so getWidth and getHeight only
      // change when init runs again.
      Font font=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);
      this.width=font.stringWidth(this.text);
      this.height=font.getHeight();
      super.init(nav);
   }
   
}
