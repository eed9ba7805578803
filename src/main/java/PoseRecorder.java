/*
 * Records poses, each a 3x3 rotation matrix plus a translation in a 12-float array, as keyframes
 * in a byte buffer, and plays them back. recordFrame keeps one sample every frameInterval calls
 * and stores it as a normalized quaternion plus translation, 28 bytes each, after an optional
 * 14-byte header from writeHeader. interpolateFrame walks the keyframes, blending each pair over
 * frameLimit steps and turning the result back into the same 12-float layout, while readRawFrame
 * returns stored keyframes one per call without blending. Recording and playback share the
 * quaternion and translation working fields, and several methods lazily build a playback stream
 * from the recording.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class PoseRecorder {
   /**
    * Calls between recorded keyframes; also written to and read from the header as a short.
    */
   int frameInterval;
   /**
    * Playback steps per keyframe pair, taken from the header or from a trailing short after the
    * last keyframe.
    */
   int frameLimit;
   int maxFrames;
   int recordedFrames;
   int playIndex;
   private ByteArrayOutputStream recordBuffer;
   private DataOutputStream recordOut;
   private ByteArrayInputStream playBuffer;
   private DataInputStream playIn;
   float quatW;
   float quatX;
   float quatY;
   float quatZ;
   /**
    * prevQw, prevQx, prevQy and prevQz receive the four stored quaternion values in the order
    * written, X first, and the blend maps them back to quatX through quatW in that same order.
    */
   float prevQz;
   float prevQw;
   float prevQx;
   float prevQy;
   float nextQz;
   float nextQw;
   float nextQx;
   float nextQy;
   float prevTx;
   float prevTy;
   float prevTz;
   float nextTx;
   float nextTy;
   float nextTz;
   float interpX;
   float interpY;
   float interpZ;
   private String lastError = "";
   /**
    * Scratch quaternion for the matrix conversion: x, y, z at their axis index and w at 3.
    */
   float[] quatTemp;
   /**
    * Cyclic successor of each axis: 0 to 1, 1 to 2, 2 to 0.
    */
   int[] nextAxis;
   /**
    * Calls since the last stored keyframe; a keyframe is taken when this reaches frameInterval.
    */
   int frameCounter;
   boolean firstKeyframe;

   public PoseRecorder(int interval, int maxFrames) {
      this.frameLimit = interval;
      this.frameInterval = interval;
      this.maxFrames = maxFrames;
      this.recordedFrames = 0;
      this.playIndex = 0;
      this.recordBuffer = null;
      this.recordOut = null;
      this.playIn = null;
      this.playBuffer = null;
      this.quatTemp = new float[4];
      this.nextAxis = new int[3];
      this.nextAxis[0] = 1;
      this.nextAxis[1] = 2;
      this.nextAxis[2] = 0;
      this.frameCounter = 0;
   }

   /**
    * null drops both recording and playback; otherwise the bytes become the playback stream and
    * any recording is discarded. Reading starts at byte 0, so data that begins with a header needs
    * readHeader or rewind before the first frame.
    */
   public void loadData(byte[] data) {
      if(data == null) {
         this.recordBuffer = null;
         this.recordOut = null;
         this.playIn = null;
         this.playBuffer = null;
         this.playIndex = 0;
      } else {
         this.playBuffer = new ByteArrayInputStream(data);
         this.playIn = new DataInputStream(this.playBuffer);
         this.recordBuffer = null;
         this.recordOut = null;
         this.playIndex = 0;
         this.firstKeyframe = true;
      }

   }

   /**
    * True only while a playback stream exists; a recording alone counts only once a method has
    * built one from it.
    */
   public boolean hasData() {
      return this.playBuffer != null;
   }

   /**
    * Writes at the current end of the recording, so the three ints and the short fill the first 14
    * bytes, where rewind expects them, only if called before any keyframe.
    */
   public void writeHeader(int car, int paintHue, int paintBrightness) {
      if(this.recordBuffer == null) {
         // Capacity fits the header plus maxFrames keyframes of seven floats stored as int bits.
         this.recordBuffer = new ByteArrayOutputStream(14 + 28 * this.maxFrames);
         this.recordOut = new DataOutputStream(this.recordBuffer);
         this.playIn = null;
         this.playBuffer = null;
      }

      try {
         this.recordOut.writeInt(car);
         this.recordOut.writeInt(paintHue);
         this.recordOut.writeInt(paintBrightness);
         // The interval must fit in a short to round-trip through the header.
         this.recordOut.writeShort((short)this.frameInterval);
      } catch (Exception e) {
         this.lastError = e.getMessage();
      }

   }

   public int[] readHeader(int[] arr) {
      // With only a recording present, playback uses a copy of its bytes taken now, so frames
      // recorded later are not in it.
      if(this.playBuffer == null && this.recordBuffer != null) {
         this.playBuffer = new ByteArrayInputStream(this.recordBuffer.toByteArray());
         this.playIn = new DataInputStream(this.playBuffer);
      }

      if(this.playBuffer != null && this.playIn != null) {
         try {
            arr[0] = this.playIn.readInt();
            arr[1] = this.playIn.readInt();
            arr[2] = this.playIn.readInt();
            this.frameLimit = this.playIn.readShort();
            this.frameInterval = this.frameLimit;
         } catch (Exception e) {
            this.lastError = e.getMessage();
         }
      }

      return arr;
   }

   public void writeFrameMarker(float[] frame) {
      // Forces a keyframe now, then writes the count of calls since the previous one as a short.
      // Example: frameInterval 5 and frameCounter 3 set frameCounter to 4, recordFrame raises it
      // to 5 and stores a keyframe, then the short 3 follows.
      short counter = (short)this.frameCounter;
      this.frameCounter = this.frameInterval - 1;
      this.recordFrame(frame);

      try {
         this.recordOut.writeShort(counter);
      } catch (Exception e) {
         this.lastError = e.getMessage();
      }

   }

   public void recordFrame(float[] markers) {
      // Trace of the rotation part; markers[0..8] is the matrix in row-major order and
      // markers[9..11] the translation.
      float angle = markers[0] + markers[4] + markers[8];
      ++this.frameCounter;
      // The counter still advances once maxFrames is reached, but nothing more is written.
      if(this.recordedFrames >= this.maxFrames) {
         return;
      }

      if(this.recordedFrames < this.maxFrames && this.frameCounter == this.frameInterval) {
         this.frameCounter = 0;
         if(this.recordBuffer == null) {
            this.recordBuffer = new ByteArrayOutputStream(14 + 28 * this.maxFrames);
            this.recordOut = new DataOutputStream(this.recordBuffer);
            this.playIn = null;
            this.playBuffer = null;
         }

         // rotation matrix to quaternion
         if(angle > 0.0F) {
            // Positive trace: s equals 2w, so 0.5 / s is 1 / (4w). Identity: trace 3, s 2, w 1,
            // and x, y, z all 0.
            float s = (float)Math.sqrt((angle + 1.0F));
            this.quatW = s / 2.0F;
            s = 0.5F / s;
            this.quatX = (markers[7] - markers[5]) * s;
            this.quatY = (markers[2] - markers[6]) * s;
            this.quatZ = (markers[3] - markers[1]) * s;
         } else {
            // Otherwise the largest diagonal entry (markers 0, 4, 8) picks the component solved
            // first, keeping the square root away from zero. A half turn about x with diagonal 1,
            // -1, -1 keeps qi at 0, gives root sqrt(1 + 2 + 1) = 2, x = 1 and the other terms 0.
            int qi = 0;
            if(markers[4] > markers[0]) {
               qi = 1;
            }

            if(markers[8] > markers[qi * 4 + 0]) {
               qi = 2;
            }

            int qj = this.nextAxis[qi];
            int qk = this.nextAxis[qj];
            float root = (float)Math.sqrt(markers[qi * 4 + 0] - (markers[qj * 4] + markers[qk * 4]) + 1.0D);
            this.quatTemp[qi] = root * 0.5F;
            // A zero root leaves the multiplier at 0, so the other three terms come out 0 instead
            // of dividing by zero.
            if(root != 0.0D) {
               root = 0.5F / root;
            }

            this.quatTemp[3] = (markers[qj + 3 * qk] - markers[qk + 3 * qj]) * root;
            this.quatTemp[qj] = (markers[qi + 3 * qj] + markers[qj + 3 * qi]) * root;
            this.quatTemp[qk] = (markers[qi + 3 * qk] + markers[qk + 3 * qi]) * root;
            this.quatX = this.quatTemp[0];
            this.quatY = this.quatTemp[1];
            this.quatZ = this.quatTemp[2];
            this.quatW = this.quatTemp[3];
         }

         float norm = (float)Math.sqrt(this.quatX * this.quatX + this.quatY * this.quatY + this.quatZ * this.quatZ + this.quatW * this.quatW);
         this.quatX /= norm;
         this.quatY /= norm;
         this.quatZ /= norm;
         this.quatW /= norm;

         try {
            // Written X, Y, Z, W, then the translation, each float as its int bits.
            this.recordOut.writeInt(Float.floatToIntBits(this.quatX));
            this.recordOut.writeInt(Float.floatToIntBits(this.quatY));
            this.recordOut.writeInt(Float.floatToIntBits(this.quatZ));
            this.recordOut.writeInt(Float.floatToIntBits(this.quatW));
            this.recordOut.writeInt(Float.floatToIntBits(markers[9]));
            this.recordOut.writeInt(Float.floatToIntBits(markers[10]));
            this.recordOut.writeInt(Float.floatToIntBits(markers[11]));
         } catch (Exception e) {
            this.lastError = e.getMessage();
         }

         ++this.recordedFrames;
      }

   }

   public void rewind() {
      if(this.playIn == null && this.recordBuffer != null) {
         this.playBuffer = new ByteArrayInputStream(this.recordBuffer.toByteArray());
         this.playIn = new DataInputStream(this.playBuffer);
      }

      if(this.playIn != null) {
         try {
            // reset returns to the stream start and the skip passes the 14-byte header, so rewind
            // suits only data that begins with one.
            this.playIn.reset();
            this.playIn.skip(14L);
            this.firstKeyframe = true;
         } catch (Exception e) {
            this.lastError = e.getMessage();
         }
      }

   }

   public byte[] getData() {
      return this.recordBuffer != null?this.recordBuffer.toByteArray():null;
   }

   public float[] interpolateFrame(float[] result) {
      if(this.playBuffer == null && this.recordBuffer == null) {
         return result;
      } else {
         try {
            // Stream used up at a pair boundary: result[10], the Y translation slot, is set to
            // -1000 with the other slots untouched, and frameLimit goes back to frameInterval for
            // a later pass.
            if(this.playIn != null && this.playIndex == 0 && this.playIn.available() == 0) {
               result[10] = -1000.0F;
               this.frameLimit = this.frameInterval;
               return result;
            }

            // The stream built here starts at byte 0, so a recording with a header needs
            // readHeader or rewind first.
            if(this.playBuffer == null && this.recordBuffer != null) {
               this.playBuffer = new ByteArrayInputStream(this.recordBuffer.toByteArray());
               this.playIn = new DataInputStream(this.playBuffer);
               this.firstKeyframe = true;
            }

            if(this.firstKeyframe) {
               if(this.playIn.available() == 0) {
                  return result;
               }

               // The first keyframe is copied into next so the block below moves it to prev and
               // reads the second, giving alpha 0 on that pair.
               this.firstKeyframe = false;
               this.playIndex = 0;
               this.prevQw = Float.intBitsToFloat(this.playIn.readInt());
               this.prevQx = Float.intBitsToFloat(this.playIn.readInt());
               this.prevQy = Float.intBitsToFloat(this.playIn.readInt());
               this.prevQz = Float.intBitsToFloat(this.playIn.readInt());
               this.prevTx = Float.intBitsToFloat(this.playIn.readInt());
               this.prevTy = Float.intBitsToFloat(this.playIn.readInt());
               this.prevTz = Float.intBitsToFloat(this.playIn.readInt());
               // A trailing short is read only when exactly two bytes remain, which is the count
               // writeFrameMarker leaves after the final keyframe.
               if(this.playIn.available() == 2) {
                  this.frameLimit = this.playIn.readShort();
               }

               this.nextQw = this.prevQw;
               this.nextQx = this.prevQx;
               this.nextQy = this.prevQy;
               this.nextQz = this.prevQz;
               this.nextTx = this.prevTx;
               this.nextTy = this.prevTy;
               this.nextTz = this.prevTz;
            }

            // At the start of each pair next becomes prev and a new keyframe is read; running out
            // mid-keyframe throws, lastError takes the message and result keeps its earlier
            // contents.
            if(this.playIndex == 0) {
               this.prevQw = this.nextQw;
               this.prevQx = this.nextQx;
               this.prevQy = this.nextQy;
               this.prevQz = this.nextQz;
               this.prevTx = this.nextTx;
               this.prevTy = this.nextTy;
               this.prevTz = this.nextTz;
               this.nextQw = Float.intBitsToFloat(this.playIn.readInt());
               this.nextQx = Float.intBitsToFloat(this.playIn.readInt());
               this.nextQy = Float.intBitsToFloat(this.playIn.readInt());
               this.nextQz = Float.intBitsToFloat(this.playIn.readInt());
               this.nextTx = Float.intBitsToFloat(this.playIn.readInt());
               this.nextTy = Float.intBitsToFloat(this.playIn.readInt());
               this.nextTz = Float.intBitsToFloat(this.playIn.readInt());
               if(this.playIn.available() == 2) {
                  this.frameLimit = this.playIn.readShort();
               }
            }

            // linear blend between the two keyframes, taking the shorter way round
            float alpha = (float)this.playIndex / (float)this.frameLimit;
            // A negative dot puts the keyframes in opposite hemispheres, so the blend heads toward
            // the negated next quaternion, which is the same rotation. For frameLimit 4, alpha
            // runs 0, 0.25, 0.5, 0.75, so the next keyframe itself appears only as the start of
            // the following pair.
            float dot = this.prevQw * this.nextQw + this.prevQx * this.nextQx + this.prevQy * this.nextQy + this.prevQz * this.nextQz;
            if(dot < 0.0F) {
               this.quatX = this.prevQw - alpha * (this.nextQw + this.prevQw);
               this.quatY = this.prevQx - alpha * (this.nextQx + this.prevQx);
               this.quatZ = this.prevQy - alpha * (this.nextQy + this.prevQy);
               this.quatW = this.prevQz - alpha * (this.nextQz + this.prevQz);
            } else {
               this.quatX = this.prevQw + alpha * (this.nextQw - this.prevQw);
               this.quatY = this.prevQx + alpha * (this.nextQx - this.prevQx);
               this.quatZ = this.prevQy + alpha * (this.nextQy - this.prevQy);
               this.quatW = this.prevQz + alpha * (this.nextQz - this.prevQz);
            }

            // Linear blending shortens the quaternion, so it is renormalized before the matrix is
            // built.
            float norm = (float)Math.sqrt((this.quatX * this.quatX + this.quatY * this.quatY + this.quatZ * this.quatZ + this.quatW * this.quatW));
            this.quatX /= norm;
            this.quatY /= norm;
            this.quatZ /= norm;
            this.quatW /= norm;
            this.interpX = this.prevTx + alpha * (this.nextTx - this.prevTx);
            this.interpY = this.prevTy + alpha * (this.nextTy - this.prevTy);
            this.interpZ = this.prevTz + alpha * (this.nextTz - this.prevTz);
            // Unit quaternion to rotation matrix, written back in the row-major layout recordFrame
            // reads.
            double xx = (double)(this.quatX * this.quatX);
            double xy = (double)(this.quatX * this.quatY);
            double xz = (double)(this.quatX * this.quatZ);
            double xw = (double)(this.quatX * this.quatW);
            double yy = (double)(this.quatY * this.quatY);
            double yz = (double)(this.quatY * this.quatZ);
            double yw = (double)(this.quatY * this.quatW);
            double zz = (double)(this.quatZ * this.quatZ);
            double zw = (double)(this.quatZ * this.quatW);
            result[0] = (float)(1.0D - 2.0D * (yy + zz));
            result[1] = (float)(2.0D * (xy - zw));
            result[2] = (float)(2.0D * (xz + yw));
            result[3] = (float)(2.0D * (xy + zw));
            result[4] = (float)(1.0D - 2.0D * (xx + zz));
            result[5] = (float)(2.0D * (yz - xw));
            result[6] = (float)(2.0D * (xz - yw));
            result[7] = (float)(2.0D * (yz + xw));
            result[8] = (float)(1.0D - 2.0D * (xx + yy));
            result[9] = this.interpX;
            result[10] = this.interpY;
            result[11] = this.interpZ;
            ++this.playIndex;
            if(this.playIndex == this.frameLimit) {
               this.playIndex = 0;
            }
         } catch (Exception e) {
            this.lastError = e.getMessage();
         }

         return result;
      }
   }

   /**
    * Returns stored keyframes in order, one per call, without blending; once the stream is used up
    * it resets to its start and reading wraps around.
    */
   public float[] readRawFrame(float[] outVec) {
      try {
         if(this.playIn != null && this.playIn.available() == 0) {
            this.playIn.reset();
         }

         // Needs a recording when no playback stream exists; once that recording becomes playback
         // it is dropped, so the next recordFrame starts a fresh buffer.
         if(this.playBuffer == null) {
            this.playBuffer = new ByteArrayInputStream(this.recordBuffer.toByteArray());
            this.playIn = new DataInputStream(this.playBuffer);
            if(this.playIn.available() == 0) {
               return outVec;
            }

            this.recordBuffer = null;
            this.recordOut = null;
         }

         this.quatX = Float.intBitsToFloat(this.playIn.readInt());
         this.quatY = Float.intBitsToFloat(this.playIn.readInt());
         this.quatZ = Float.intBitsToFloat(this.playIn.readInt());
         this.quatW = Float.intBitsToFloat(this.playIn.readInt());
         this.interpX = Float.intBitsToFloat(this.playIn.readInt());
         this.interpY = Float.intBitsToFloat(this.playIn.readInt());
         this.interpZ = Float.intBitsToFloat(this.playIn.readInt());
         float xx = this.quatX * this.quatX;
         float xy = this.quatX * this.quatY;
         float xz = this.quatX * this.quatZ;
         float xw = this.quatX * this.quatW;
         float yy = this.quatY * this.quatY;
         float yz = this.quatY * this.quatZ;
         float yw = this.quatY * this.quatW;
         float zz = this.quatZ * this.quatZ;
         float zw = this.quatZ * this.quatW;
         outVec[0] = 1.0F - 2.0F * (yy + zz);
         outVec[1] = 2.0F * (xy - zw);
         outVec[2] = 2.0F * (xz + yw);
         outVec[3] = 2.0F * (xy + zw);
         outVec[4] = 1.0F - 2.0F * (xx + zz);
         outVec[5] = 2.0F * (yz - xw);
         outVec[6] = 2.0F * (xz - yw);
         outVec[7] = 2.0F * (yz + xw);
         outVec[8] = 1.0F - 2.0F * (xx + yy);
         outVec[9] = this.interpX;
         outVec[10] = this.interpY;
         outVec[11] = this.interpZ;
      } catch (Exception e) {
         this.lastError = e.getMessage();
      }

      return outVec;
   }
}
