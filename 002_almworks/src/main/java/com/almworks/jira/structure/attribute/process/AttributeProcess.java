/*
 * Handle passed to attribute computations so they can poll for cancellation, attach extra
 * cancellation checks and read the scope they run in. DUMMY_PROCESS never cancels, ignores
 * attached checks and reports the dimension that matches everything.
 */
package com.almworks.jira.structure.attribute.process;

import com.almworks.jira.structure.api.util.RunnableE;

public interface AttributeProcess {
    AttributeProcess DUMMY_PROCESS = new AttributeProcess() {
        @Override
        public void checkCancelled() throws AttributeProcessException {}
        @Override
        public void attachCancellationCheck(RunnableE<AttributeProcessException> check) {}
        @Override
        public AttributeProcessDimension getDimension() {
            return AttributeProcessDimension.forAll();
        }
    };

    void checkCancelled() throws AttributeProcessException;
    void attachCancellationCheck(RunnableE<AttributeProcessException> check);
    AttributeProcessDimension getDimension();
}
