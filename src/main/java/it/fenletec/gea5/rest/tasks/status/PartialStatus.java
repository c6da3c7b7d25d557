package it.fenletec.gea5.rest.tasks.status;

import java.util.ArrayList;
import java.util.List;

/**
 * Avanzamento di un task composto da più passi: ogni passo concluso si registra con next.
 */
public class PartialStatus extends Status {
    private final int totalSteps;
    private int currentStep = 0;
    private final List<Status> childrenStatus = new ArrayList<>();

    public PartialStatus(int totalSteps) {
        this.totalSteps = totalSteps;
    }

    /**
     * Registra lo stato finale di un passo e avanza di uno.
     */
    public void next(Status childStatus) {
        childrenStatus.add(childStatus);
        currentStep++;
    }

    public int getCurrentStep() {
        return currentStep;
    }

    public int getTotalSteps() {
        return totalSteps;
    }

    public List<Status> getChildrenStatus() {
        return childrenStatus;
    }

    @Override
    public String toString() {
        return String.format("In corso... %d/%d", currentStep, totalSteps);
    }
}
