/**
 * Runs an upload on its own thread: shows the upload form's info screen with a wait message, then
 * passes the form's stored data and name to uploadImage.
 */
final class UploadTask implements Runnable {

  private final UploadForm form;

  UploadTask(UploadForm form) {
    this.form = form;
  }

  public final void run() {
    UploadForm.getInfoForm(form).deleteAll();
    UploadForm.getInfoForm(form).append("UpLoading, Please Wait... \n");
    FunnyFace.display.setCurrent(UploadForm.getInfoForm(form));
        
    form.uploadImage(UploadForm.getUploadData(form), UploadForm.getUploadName(form));
  }

}
