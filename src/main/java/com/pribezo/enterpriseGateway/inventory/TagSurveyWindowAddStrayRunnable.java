/*
 * Adds the worker's asset to the window's stray list and then refreshes the window's statistics.
 */
package com.pribezo.enterpriseGateway.inventory;

class TagSurveyWindowAddStrayRunnable implements Runnable
{
  TagSurveyWindow.AddStrayWorkerThread worker;

  TagSurveyWindowAddStrayRunnable(TagSurveyWindow.AddStrayWorkerThread worker)
  {
    this.worker = worker;
  }

  public void run()
  {
    worker.window.strayListModel.addElement(worker.asset);
    worker.window.updateStatistics();
  }
}
