package com.pribezo.enterpriseGateway.inventory;

class TagSurveyorApplicationClosure2 implements Runnable
{
  TagSurveyorApplication.AddStrayWorkerThread worker;

  TagSurveyorApplicationClosure2(TagSurveyorApplication.AddStrayWorkerThread worker)
  {
    this.worker = worker;
  }

  public void run()
  {
    worker.application.strayListModel.addElement(worker.asset);
    worker.application.updateStatistics();
  }
}
