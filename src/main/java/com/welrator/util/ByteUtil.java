/*
 * Shared helpers: alerts shown over the reader canvas, an optional backlight keep-alive, and
 * big-endian reads and writes of integers in byte arrays. The light controller is created once
 * when the class loads, and only if the DeviceControl class can be loaded; otherwise setLights
 * does nothing. The read and write methods do no bounds checks of their own, so an array that is
 * too short throws an index exception.
 */
package com.welrator.util;

import com.welrator.reader.ReaderCanvas;
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Alert;

public final class ByteUtil {
   static LightController lightController = createLightController();

   /**
    * Shows the error's message and toString in an alert that stays until dismissed, then returns
    * to the reader canvas.
    */
   public static void showError(Throwable error) {
      Alert alert = new Alert("Caught: throwable");
      alert.setString(error.getMessage() + ": " + error.toString());
      alert.setTimeout(Alert.FOREVER);
      ReaderCanvas.getDisplay().setCurrent(alert, ReaderCanvas.getCanvas());
   }

   /**
    * Blocks the calling thread for about four seconds after showing the alert; an interrupt only
    * ends the wait early.
    */
   public static void showMessage(String message) {
      Alert alert = new Alert("Message");
      alert.setString(message);
      alert.setTimeout(Alert.FOREVER);
      ReaderCanvas.getDisplay().setCurrent(alert, ReaderCanvas.getCanvas());

      try {
         Thread.sleep(4000L);
      } catch (InterruptedException e) {
      }
   }

   public static void setLights(boolean on) {
      if (lightController != null) {
         lightController.setLights(on);
      }
   }

   /**
    * Class.forName throws when the class is absent, so the catch leaves controller null and later
    * light calls are skipped.
    */
   private static LightController createLightController() {
      LightController controller = null;

      try {
         Class deviceControlClass = Class.forName("com.nokia.mid.ui.DeviceControl");
         if (deviceControlClass != null) {
            controller = new LightController();
            System.out.println("have DeviceControl");
         }
      } catch (Throwable e) {
         System.out.println("no DeviceControl: ");
      }

      return controller;
   }

   public static int readUnsignedByte(byte[] data, int offset) {
      return data[offset] & 255;
   }

   /**
    * Reads two bytes, high byte first, as a value from 0 to 65535: 0xFF,0x01 gives 65281.
    */
   public static int readUnsignedShort(byte[] data, int offset) {
      byte high = data[offset++];
      byte low = data[offset];
      return (high & 255) << 8 | low & 255;
   }

   /**
    * Reads the same bytes as readUnsignedShort, but the high byte keeps its sign: 0xFF,0x01 gives
    * -255.
    */
   public static int readShort(byte[] data, int offset) {
      byte high = data[offset++];
      byte low = data[offset];
      return high << 8 | low & 255;
   }

   /**
    * Reads four bytes, high byte first; the 255L masks keep the result in 0 to 4294967295 instead
    * of letting it go negative.
    */
   public static long readUnsignedInt(byte[] data, int offset) {
      byte b0 = data[offset++];
      byte b1 = data[offset++];
      byte b2 = data[offset++];
      byte b3 = data[offset];
      return (b0 & 255L) << 24
         | (b1 & 255L) << 16
         | (b2 & 255L) << 8
         | b3 & 255L;
   }

   /**
    * Reads eight bytes, high byte first; each byte is widened to long before shifting so that high
    * bytes don't wrap within an int.
    */
   public static long readLong(byte[] data, int offset) {
      byte b0 = data[offset++];
      byte b1 = data[offset++];
      byte b2 = data[offset++];
      byte b3 = data[offset++];
      byte b4 = data[offset++];
      byte b5 = data[offset++];
      byte b6 = data[offset++];

      return (long)(b0 & 255) << 56
         | (long)(b1 & 255) << 48
         | (long)(b2 & 255) << 40
         | (long)(b3 & 255) << 32
         | (long)(b4 & 255) << 24
         | (long)(b5 & 255) << 16
         | (long)(b6 & 255) << 8
         | (long)(data[offset] & 255);
   }

   /**
    * b0 is left unmasked because its sign ends up in bit 31 anyway, so 0xFF,0xFF,0xFF,0xFE gives
    * -2.
    */
   public static int readInt(byte[] data, int offset) {
      byte b0 = data[offset++];
      byte b1 = data[offset++];
      byte b2 = data[offset++];
      byte b3 = data[offset];
      return b0 << 24 | (b1 & 255) << 16 | (b2 & 255) << 8 | b3 & 255;
   }

   /**
    * Inverse of readLong: the most significant byte goes at offset.
    */
   public static void writeLong(byte[] data, int offset, long value) {
      data[offset++] = (byte)(value >> 56 & 255L);
      data[offset++] = (byte)(value >> 48 & 255L);
      data[offset++] = (byte)(value >> 40 & 255L);
      data[offset++] = (byte)(value >> 32 & 255L);
      data[offset++] = (byte)(value >> 24 & 255L);
      data[offset++] = (byte)(value >> 16 & 255L);
      data[offset++] = (byte)(value >> 8 & 255L);
      data[offset] = (byte)(value & 255L);
   }

   public static void writeInt(byte[] data, int offset, int value) {
      data[offset++] = (byte)(value >> 24 & 255);
      data[offset++] = (byte)(value >> 16 & 255);
      data[offset++] = (byte)(value >> 8 & 255);
      data[offset] = (byte)(value & 255);
   }

   /**
    * Keeps only the low 16 bits of value.
    */
   public static void writeShort(byte[] data, int offset, int value) {
      data[offset++] = (byte)(value >> 8 & 255);
      data[offset] = (byte)(value & 255);
   }

   // Keeps the backlight on by refreshing it periodically while running.
   private static final class LightController implements Runnable {
      /**
       * Volatile so that the loop in run sees a stop requested from another thread.
       */
      private volatile boolean running = false;
      private int brightness;
      private Thread thread = null;

      /**
       * Each call with on starts a new thread. Turning off only clears the flag and the
       * brightness, so a running thread exits after its current sleep.
       */
      public final void setLights(boolean on) {
         if (on) {
            this.brightness = 100;
            this.running = true;
            this.thread = new Thread(this);
            this.thread.start();
         } else {
            this.brightness = 0;
            this.running = false;
         }
      }

      /**
       * Reapplies the brightness every two seconds while running, and once more after stopping so
       * that the last value (0 after turning off) takes effect. Failures from DeviceControl are
       * ignored.
       */
      public final void run() {
         while (this.running) {
            try {
               Thread.sleep(2000L);
            } catch (InterruptedException e) {
            }

            try {
               DeviceControl.setLights(0, this.brightness);
            } catch (Throwable e) {
            }
         }

         try {
            DeviceControl.setLights(0, this.brightness);
         } catch (Throwable e) {
         }
      }
   }
}
