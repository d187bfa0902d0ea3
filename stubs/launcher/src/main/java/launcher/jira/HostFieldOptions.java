/* Stand-in for the issue-tracker host (no registry serves it): the priorities and search contexts that the field filter's option sources read. */
package launcher.jira;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.PriorityManager;
import com.atlassian.jira.issue.priority.Priority;

import java.util.ArrayList;
import java.util.List;

final class HostFieldOptions {
    private HostFieldOptions() {
    }

    /** The seed's priorities, in their sequence. */
    static class Priorities implements PriorityManager {
        private final ConstantsManager constants;

        Priorities(ConstantsManager constants) {
            this.constants = constants;
        }

        @Override
        public List<Priority> getPriorities() {
            return new ArrayList<>(constants.getPriorities());
        }

        @Override
        public Priority getPriority(String id) {
            return constants.getPriorityObject(id);
        }
    }
}
