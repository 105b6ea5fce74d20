/*
 * Moves the worker's asset out of the application's assets list into its inventory list, then
 * refreshes the application's statistics after both changes.
 */
package com.pribezo.enterpriseGateway.inventory;

class TagSurveyorApplicationMarkAssetRunnable implements Runnable
{
  TagSurveyorApplication.MarkAssetWorkerThread worker;
  
  TagSurveyorApplicationMarkAssetRunnable(TagSurveyorApplication.MarkAssetWorkerThread worker)
  {
    this.worker = worker;
  }
  
  public void run()
  {
    worker.application.assetsListModel.removeElement(worker.asset);
    worker.application.invListModel.addElement(worker.asset);
    
    worker.application.updateStatistics();
  }
}
