/*
 * Writer that collects characters and sends each finished line to Log.d under the tag
 * "FragmentManager"; flush and close emit any partial line still buffered.
 */
package app.core;

import android.util.Log;

import java.io.Writer;

public final class LogWriter extends Writer {
   private final StringBuilder buffer;
   private final String tag;

   public LogWriter() {
      this.tag = "FragmentManager";
      this.buffer = new StringBuilder(128);
   }

   public final void flushBuffer() {
      StringBuilder buffer = this.buffer;
      if (buffer.length() > 0) {
         Log.d(this.tag, buffer.toString());
         // Clearing after logging keeps the next line from repeating this text.
         buffer.delete(0, buffer.length());
      }
   }

   @Override
   public void close() {
      this.flushBuffer();
   }

   @Override
   public void flush() {
      this.flushBuffer();
   }

   @Override
   public void write(char[] chars, int offset, int length) {
      for(int index = offset; index < offset + length; ++index) {
         char c = chars[index];
         // A newline ends the line and is not logged itself, so an empty line produces no log
         // entry.
         if (c == '\n') {
            this.flushBuffer();
         } else {
            this.buffer.append(c);
         }
      }

   }
}
