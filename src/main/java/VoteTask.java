/**
 * Runnable that submits the form's vote to the URL the form holds.
 */
final class VoteTask implements Runnable {
	private final VoteForm form;

	VoteTask(VoteForm form) {
		this.form = form;
	}

	public final void run() {
		form.submitVote(VoteForm.getUrl(form));
	}
}
