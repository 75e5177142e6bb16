/*
 * Routes offered tasks onto an Executor and forwards success values, errors and completion to a
 * ResultSink. The kind value fixed at construction picks which TaskRunnable variant wraps each
 * offered task. The callbacks pass straight through to the sink on the calling thread.
 */
package unnamed;

import java.util.concurrent.Executor;

public final class ExecutorDispatcher implements TaskListener, ResultListener, ErrorListener, CompletionListener {
   public final Executor executor;
   public final ResultConsumer consumer;
   public final ResultSink source;
   public final int kind;

   public ExecutorDispatcher(Executor executor, ResultConsumer consumer, ResultSink source, int kind) {
      this.kind = kind;
      this.executor = executor;
      this.consumer = consumer;
      this.source = source;
   }

   @Override
   public final void onSuccess(Object value) {
      this.source.deliverResult(value);
   }

   @Override
   public final void onComplete() {
      this.source.deliverCompletion();
   }

   @Override
   public final void onError(Exception error) {
      this.source.deliverError(error);
   }

   @Override
   public final void execute(PendingTask offer) {
      int kind = this.kind;
      Executor executor = this.executor;
      // Kind 0 wraps the task with code 17; every other kind, negative values included, uses code
      // 18.
      switch(kind) {
      case 0:
         executor.execute(new TaskRunnable(17, this, offer));
         break;
      default:
         executor.execute(new TaskRunnable(18, this, offer));
      }

   }
}
