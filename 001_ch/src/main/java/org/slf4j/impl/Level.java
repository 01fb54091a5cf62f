package org.slf4j.impl;

/**
 * A logging level backed by a numeric value; higher values are more verbose.
 */
public class Level {

   private long level;

   public Level(final long level) {
      this.level = level;
   }

   public long getLevel() {
      return this.level;
   }

   /**
    * TRACE and DEBUG share 5, so no threshold can separate them.
    */
   public static Level TRACE = new Level(5);
   public static Level DEBUG = new Level(5);
   public static Level INFO = new Level(4);
   public static Level WARNING = new Level(3);
   public static Level ERROR = new Level(2);


}
