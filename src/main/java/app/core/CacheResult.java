/*
 * Holds a state string and a bindings map in final fields, with equality over both; CacheLockTask
 * compares state to values such as "interrupted" and "ready".
 */
package app.core;

import java.util.Map;

public final class CacheResult {
   public final Map bindings;
   public final String state;

   public CacheResult(String state, Map bindings) {
      // Calling getClass makes a null bindings map fail with NullPointerException at construction;
      // state gets no such check.
      bindings.getClass();
      this.state = state;
      this.bindings = bindings;
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof CacheResult)) {
         return false;
      } else {
         CacheResult result = (CacheResult)other;
         if (!AttrResolver.areEqual(this.state, result.state)) {
            return false;
         }

         return AttrResolver.areEqual(this.bindings, result.bindings);
      }
   }

   @Override
   public int hashCode() {
      // Because the constructor does not check state, a null state throws here.
      int stateHash = this.state.hashCode();
      return stateHash * 31 + this.bindings.hashCode();
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder("Result(state=");
      builder.append(this.state);
      builder.append(", bindings=");
      return builder.append(this.bindings).append(")").toString();
   }
}
