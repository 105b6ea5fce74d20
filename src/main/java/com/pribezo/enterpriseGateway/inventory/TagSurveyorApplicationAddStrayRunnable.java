/*
 * Adds the worker's asset to the application's stray list, then refreshes the application's
 * statistics so they follow the change.
 */
package com.pribezo.enterpriseGateway.inventory;

class TagSurveyorApplicationAddStrayRunnable implements Runnable
{
  TagSurveyorApplication.AddStrayWorkerThread worker;

  TagSurveyorApplicationAddStrayRunnable(TagSurveyorApplication.AddStrayWorkerThread worker)
  {
    this.worker = worker;
  }

  public void run()
  {
    worker.application.strayListModel.addElement(worker.asset);
    worker.application.updateStatistics();
  }
}
