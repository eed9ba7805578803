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
   public static boolean vibrationEnabled = true;
   public static boolean hintsEnabled = true;
   public static long[] highScores = new long[8];
   public static short progress = 0;
   public static int coins = 0;
   public static int bestTime = 0;
   public static int lapCount = 0;
   public static int stage = 1;
   public static int unlocks = 0;
   public static GameStateHolder gameState;
   public static Font font;
   protected static RecordStore recordStore = null;

   public static void loadGame() {
      try {
         recordStore = RecordStore.openRecordStore("MotoraverGame1", false);
         recordStore.closeRecordStore();
      } catch (RecordStoreException e) {
         ;
      }

      try {
         recordStore = RecordStore.openRecordStore("MotoraverGame1", false);
         byte[] record = recordStore.getRecord(1);
         ByteArrayInputStream byteIn = new ByteArrayInputStream(record);
         DataInputStream in = new DataInputStream(byteIn);
         playerName = in.readUTF();
         playerCode = in.readUTF();
         soundEnabled = in.readBoolean();
         vibrationEnabled = in.readBoolean();
         hintsEnabled = in.readBoolean();

         for(int i = 0; i < highScores.length; ++i) {
            highScores[i] = in.readLong();
         }

         progress = in.readShort();
         coins = in.readInt();
         bestTime = in.readInt();
         lapCount = in.readInt();
         stage = in.readInt();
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
         RecordStore.deleteRecordStore("MotoraverGame1");
      } catch (RecordStoreException e) {
         ;
      }

      try {
         recordStore = RecordStore.openRecordStore("MotoraverGame1", true);
      } catch (RecordStoreException e) {
         return;
      }

      ByteArrayOutputStream out = null;
      DataOutputStream dataOut = null;

      try {
         out = new ByteArrayOutputStream();
         dataOut = new DataOutputStream(out);
         dataOut.writeUTF(playerName);
         dataOut.writeUTF(playerCode);
         dataOut.writeBoolean(soundEnabled);
         dataOut.writeBoolean(vibrationEnabled);
         dataOut.writeBoolean(hintsEnabled);

         for(int i = 0; i < highScores.length; ++i) {
            dataOut.writeLong(highScores[i]);
         }

         dataOut.writeShort(progress);
         dataOut.writeInt(coins);
         dataOut.writeInt(bestTime);
         dataOut.writeInt(lapCount);
         dataOut.writeInt(stage);
         dataOut.writeInt(unlocks);
         dataOut.close();
         out.close();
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
