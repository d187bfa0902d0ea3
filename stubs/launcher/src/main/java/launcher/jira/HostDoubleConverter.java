/* Stand-in for the issue-tracker host's number converter of custom fields (DoubleConverter): number text in the
   JVM's default locale (the locale of every user of the launcher), both ways. */
package launcher.jira;

import com.atlassian.jira.issue.customfields.converters.DoubleConverter;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

class HostDoubleConverter implements DoubleConverter {
    private NumberFormat format() {
        NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
        format.setGroupingUsed(false);
        format.setMaximumFractionDigits(340);
        return format;
    }

    @Override
    public String getString(Double value) {
        return value == null ? "" : format().format(value);
    }

    @Override
    public Double getDouble(String text) throws FieldValidationException {
        if (text == null || text.trim().isEmpty()) return null;
        String trimmed = text.trim();
        ParsePosition position = new ParsePosition(0);
        Number number = format().parse(trimmed, position);
        if (number == null || position.getIndex() != trimmed.length()) {
            throw new FieldValidationException("Not a number: " + text);
        }
        return number.doubleValue();
    }
}
