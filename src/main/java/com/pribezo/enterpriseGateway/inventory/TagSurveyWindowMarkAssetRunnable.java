/*
 * Moves the worker's asset from the window's assets list to its inventory list, then refreshes the
 * statistics after both list changes.
 */
package com.pribezo.enterpriseGateway.inventory;

class TagSurveyWindowMarkAssetRunnable implements Runnable
{
  TagSurveyWindow.MarkAssetWorkerThread worker;
  
  TagSurveyWindowMarkAssetRunnable(TagSurveyWindow.MarkAssetWorkerThread worker)
  {
    this.worker = worker;
  }
  
  public void run()
  {
    worker.window.assetsListModel.removeElement(worker.asset);
    worker.window.invListModel.addElement(worker.asset);
    
    worker.window.updateStatistics();
  }
}
