/*
 * Holds one ranking row; every field is public and is set directly by whatever fills the table.
 */
package game;

/** One row of an online ranking table (menus 101 and 102). */
public class MenuEntry {
   /** Table position, 1-based. */
   public int rank;
   public String name;
   /** 3-character code shown in brackets, e.g. "L07" for the level reached. */
   public String detail;
   public long score;

   public MenuEntry() {
   }
}
