/*
 * Handles tasks that a ThreadPoolExecutor refuses. Unless the executor is shut down, it blocks the
 * submitting thread for one second and then hands the task back to the same executor.
 */
package com.lanbelor.pix.fhir.common;

import com.lanbelor.hl7v3.util.CommandUtils;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RejectionHandler implements RejectedExecutionHandler{
	   private static Logger logger = LogManager.getLogger(SubscriptionManager.class);
	   @Override
	   public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
	      logger.info(CommandUtils.currentTime()+"-Subscription-Notification: Order Rejected ");
	      // A shut-down executor would only reject the task again, so the task is dropped.
	      if (executor.isShutdown()) {
	         return;
	      }
	      logger.info(CommandUtils.currentTime()+"-Subscription-Notification: Waiting for a second !!");
	      try {
	         Thread.sleep(1000);
	      } catch (InterruptedException e) {
	         e.printStackTrace();
	         // Restores the interrupt flag and gives up on the task instead of resubmitting it.
	         Thread.currentThread().interrupt();
	         return;
	      }
	      logger.info(CommandUtils.currentTime()+"-Subscription-Notification: Lets add another time : " +r.toString());
	      executor.execute(r);
	   }
	}
