/*
 * Keeps player settings, eight high scores and unlock progress in static fields and copies them to
 * and from one record of the MIDP record store. saveGame and loadGame write and read the fields in
 * one fixed order with DataOutputStream and DataInputStream, so the two methods must always change
 * together.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameSave {
   public static String playerName = "";
   public static String playerCode = "";
   public static boolean soundEnabled = false;
   public static boolean musicEnabled = true;
   public static boolean vibrationEnabled = true;
   /**
    * Its length fixes how many longs the record holds; changing it breaks reading saves made with
    * the old count.
    */
   public static long[] highScores = new long[8];
   public static short progress = 0;
   public static int car = 0;
   public static int paintHue = 0;
   public static int paintBrightness = 0;
   public static int language = 1;
   public static int unlocks = 0;
   public static TextTable texts;
   public static Font font;
   protected static RecordStore recordStore = null;

   public static void loadGame() {
      try {
         // Opened without create, so a missing store throws here and the exception is dropped.
         recordStore = RecordStore.openRecordStore("MotoraverGame1", false);
         recordStore.closeRecordStore();
      } catch (RecordStoreException e) {
         ;
      }

      try {
         recordStore = RecordStore.openRecordStore("MotoraverGame1", false);
         // A store written by saveGame holds a single record, which the record store numbers 1.
         byte[] record = recordStore.getRecord(1);
         ByteArrayInputStream byteIn = new ByteArrayInputStream(record);
         DataInputStream in = new DataInputStream(byteIn);
         // Fields are filled one by one, so a short or damaged record leaves those read so far
         // with stored values and the rest with their earlier ones.
         playerName = in.readUTF();
         playerCode = in.readUTF();
         soundEnabled = in.readBoolean();
         musicEnabled = in.readBoolean();
         vibrationEnabled = in.readBoolean();

         for(int i = 0; i < highScores.length; ++i) {
            highScores[i] = in.readLong();
         }

         progress = in.readShort();
         car = in.readInt();
         paintHue = in.readInt();
         paintBrightness = in.readInt();
         language = in.readInt();
         unlocks = in.readInt();
         in.close();
         byteIn.close();
         recordStore.closeRecordStore();
         recordStore = null;
      } catch (RecordStoreException e) {
         ;
      } catch (IOException e) {
         ;
      } finally {
         try {
            // Reached after a failure above while the store is still open, so it gets closed.
            if(recordStore != null) {
               recordStore.closeRecordStore();
               recordStore = null;
            }
         } catch (RecordStoreException e) {
            ;
         }
      }

   }

   public static void saveGame() {
      try {
         // Deleting first gives a fresh store whose one added record becomes record 1, as loadGame
         // expects.
         RecordStore.deleteRecordStore("MotoraverGame1");
      } catch (RecordStoreException e) {
         ;
      }

      try {
         recordStore = RecordStore.openRecordStore("MotoraverGame1", true);
      } catch (RecordStoreException e) {
         // Without a store nothing is written and the in-memory values stay as they are.
         return;
      }

      ByteArrayOutputStream out = null;
      DataOutputStream dataOut = null;

      try {
         out = new ByteArrayOutputStream();
         dataOut = new DataOutputStream(out);
         // Write order and types mirror loadGame exactly: two UTF strings, three booleans, eight
         // longs, one short and five ints.
         dataOut.writeUTF(playerName);
         dataOut.writeUTF(playerCode);
         dataOut.writeBoolean(soundEnabled);
         dataOut.writeBoolean(musicEnabled);
         dataOut.writeBoolean(vibrationEnabled);

         for(int i = 0; i < highScores.length; ++i) {
            dataOut.writeLong(highScores[i]);
         }

         dataOut.writeShort(progress);
         dataOut.writeInt(car);
         dataOut.writeInt(paintHue);
         dataOut.writeInt(paintBrightness);
         dataOut.writeInt(language);
         dataOut.writeInt(unlocks);
         dataOut.close();
         out.close();
         // The stream is closed before toByteArray, which a ByteArrayOutputStream still allows.
         recordStore.addRecord(out.toByteArray(), 0, out.toByteArray().length);
         recordStore.closeRecordStore();
         recordStore = null;
      } catch (IOException e) {
         ;
      } catch (RecordStoreException e) {
         ;
      }

   }
}
