/*
 * Static helpers that copy an Iterable into a collection. toMutableList fills a new ArrayList
 * through copyTo and returns it; toList then hands that ArrayList to
 * CollectionsKt.optimizeReadOnlyList, so its result is meant to be read-only.
 */
package collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;

abstract class CollectionUtils extends CollectionBase {
   public static final Collection copyTo(Iterable $this$copyTo, Collection destination) {
      // Both the receiver and the destination are checked through the Kotlin intrinsic before any
      // element is read.
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter($this$copyTo, "<this>");
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(destination, "destination");
      Iterator iterator = $this$copyTo.iterator();

      while(iterator.hasNext()) {
         Object item = iterator.next();
         destination.add(item);
      }

      // The destination itself is returned, filled in iteration order; a Set destination keeps
      // only one of each duplicate.
      return destination;
   }

   public static List toList(Iterable $this$toList) {
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter($this$toList, "<this>");
      return CollectionsKt.optimizeReadOnlyList(toMutableList($this$toList));
   }

   public static final List toMutableList(Iterable $this$toMutableList) {
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter($this$toMutableList, "<this>");
      return (List)copyTo($this$toMutableList, (Collection)(new ArrayList()));
   }
}
