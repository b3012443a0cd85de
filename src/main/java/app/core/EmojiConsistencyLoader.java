/*
 * Reads the platform's emoji consistency set by reflection and falls back to an empty set whenever
 * it cannot be read or checked.
 */
package app.core;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

public abstract class EmojiConsistencyLoader {

   /** Consistency set reflected from the framework; empty when unavailable or not made of int arrays. */
   public static Set<int[]> getConsistencySet() {
      try {
         // A missing class or method, or any failure while invoking, lands in the catch and yields
         // the empty set.
         Class consistencyClass = Class.forName("android.text.EmojiConsistency");
         Object value = consistencyClass.getMethod("getEmojiConsistencySet").invoke(null);
         if (value == null) {
            return Collections.EMPTY_SET;
         } else {
            Set set = (Set)value;
            Iterator iterator = set.iterator();

            // The set is returned only once every element is an int[]. The first element that is
            // not, null included, breaks out to the empty-set return.
            while (true) {
               if (!iterator.hasNext()) {
                  return set;
               }

               if (!(iterator.next() instanceof int[])) {
                  break;
               }
            }
         }
      } catch (Throwable ignored) {
      }

      return Collections.EMPTY_SET;
   }
}
