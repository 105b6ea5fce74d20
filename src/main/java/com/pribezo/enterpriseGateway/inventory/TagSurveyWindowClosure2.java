package com.pribezo.enterpriseGateway.inventory;

class TagSurveyWindowClosure2 implements Runnable
{
  TagSurveyWindow.AddStrayWorkerThread worker;

  TagSurveyWindowClosure2(TagSurveyWindow.AddStrayWorkerThread worker)
  {
    this.worker = worker;
  }

  public void run()
  {
    worker.window.strayListModel.addElement(worker.asset);
    worker.window.updateStatistics();
  }
}
