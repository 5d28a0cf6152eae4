/*
 * Appends polygons to an ordered list, storing each one's list position in selectedIndex; polygons
 * whose selectedIndex is already non-negative are skipped, so none is added twice.
 */
package unnamed;

import java.util.Vector;

public final class Roster {
   private Vector items = new Vector();

   public final Vector getItems() {
      return this.items;
   }

   public final void addItem( Polygon polygon ) {
      if( polygon.selectedIndex < 0 ) {
         polygon.selectedIndex = this.items.size();
         this.items.addElement( polygon );
      }

   }

   public final void addAllItems( Vector polygons ) {
      for( int k = 0; k < polygons.size(); ++k ) {
         Polygon polygon = ( Polygon )polygons.elementAt( k );
         if( polygon.selectedIndex < 0 ) {
            polygon.selectedIndex = this.items.size();
            this.items.addElement( polygon );
         }
      }

   }
}
