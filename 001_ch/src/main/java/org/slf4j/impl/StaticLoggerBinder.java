package org.slf4j.impl;

import org.slf4j.ILoggerFactory;
import org.slf4j.spi.LoggerFactoryBinder;

/**
 * Binds slf4j 1.7 to the Bridge server's log: LoggerFactory finds this class by its name.
 */
public class StaticLoggerBinder implements LoggerFactoryBinder {

   private static final StaticLoggerBinder SINGLETON = new StaticLoggerBinder();

   /**
    * The slf4j version this binding is written for.
    */
   public static String REQUESTED_API_VERSION = "1.7.36";

   private final ILoggerFactory loggerFactory = new BridgeServerLoggerFactory();

   public static StaticLoggerBinder getSingleton() {
      return SINGLETON;
   }

   @Override
   public ILoggerFactory getLoggerFactory() {
      return this.loggerFactory;
   }

   @Override
   public String getLoggerFactoryClassStr() {
      return BridgeServerLoggerFactory.class.getName();
   }
}
