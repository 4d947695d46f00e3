package collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import t4.k_2;

abstract class CollectionUtils extends CollectionBase {
   /**
    * Appends items in iteration order and returns the same destination object; duplicates are kept
    * or dropped by the destination's own rules.
    */
   public static final Collection copyTo(IterableSource $this$copyTo, Collection destination) {
      e5.g_2.e($this$copyTo, "<this>");
      e5.g_2.e(destination, "destination");
      Iterator iterator = $this$copyTo.iterator();

      while(iterator.hasNext()) {
         Object item = iterator.next();
         destination.add(item);
      }

      return destination;
   }

   public static List toList(IterableSource $this$toList) {
      e5.g_2.e($this$toList, "<this>");
      return k_2.e(toMutableList($this$toList));
   }

   public static final List toMutableList(IterableSource $this$toMutableList) {
      e5.g_2.e($this$toMutableList, "<this>");
      // Each call fills a new ArrayList, so results never share storage.
      return (List)copyTo($this$toMutableList, (Collection)(new ArrayList()));
   }
}
