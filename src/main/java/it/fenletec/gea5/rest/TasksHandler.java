package it.fenletec.gea5.rest;

import it.fenletec.gea5.rest.tasks.BaseTask;
import it.fenletec.gea5.rest.tasks.status.PartialStatus;
import it.fenletec.gea5.rest.tasks.status.StartedStatus;
import it.fenletec.gea5.rest.tasks.status.Status;

import java.util.List;

/**
 * Esegue i task uno dopo l'altro: ognuno parte quando il precedente ha raggiunto uno stato finale
 * (Started e Partial non lo sono). Il listener riceve, per ogni task, il suo primo stato finale.
 */
public class TasksHandler implements BaseTask.StatusChangedListener {

    private final List<BaseTask> tasks;
    private final TasksHandlerListener listener;
    private int current = -1;

    public TasksHandler(List<BaseTask> tasks, TasksHandlerListener listener) {
        this.tasks = tasks;
        this.listener = listener;
    }

    public void start() {
        next();
    }

    private void next() {
        current++;
        if (current < tasks.size()) {
            BaseTask task = tasks.get(current);
            task.setStatusChangedListener(this);
            task.doWork();
        }
    }

    @Override
    public void onStatusChanged(BaseTask task, Status status) {
        // Stati intermedi e stati di un task già concluso non fanno avanzare la coda
        if (status instanceof StartedStatus || status instanceof PartialStatus) return;
        if (current >= tasks.size() || tasks.get(current) != task) return;
        listener.notifyTaskChanged(task, status);
        next();
    }

    public interface TasksHandlerListener {
        void notifyTaskChanged(BaseTask task, Status status);
    }
}
