/*
 * Returns one SLF4J logger per name, each an adapter around a new BridgeServerLogger, cached in a
 * concurrent map so repeated lookups return the same instance.
 */
package org.slf4j.impl;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

public class BridgeServerLoggerFactory implements ILoggerFactory {

   ConcurrentMap<String, Logger> loggerMap;

   public BridgeServerLoggerFactory() {
      this.loggerMap = new ConcurrentHashMap<>();
   }

   @Override
   public Logger getLogger(String name) {
      // "ROOT" in any casing maps to the entry under the empty name.
      if(name.equalsIgnoreCase("ROOT")) {
         name = "";
      }
      Logger slf4jLogger = this.loggerMap.get(name);
      if (slf4jLogger != null) {
         return slf4jLogger;
      } else {
         BridgeServerLogger adapterLogger = new BridgeServerLogger(name);
         Logger newInstance = new BridgeServerLoggerAdapter(adapterLogger);
         // If another thread stored a logger for this name first, putIfAbsent returns it and this
         // one is dropped.
         Logger oldInstance = this.loggerMap.putIfAbsent(name, newInstance);
         return oldInstance == null ? newInstance : oldInstance;
      }
   }
}
