/* Stand-in for the wiki host (no registry serves it): a subset of its content query language (CQL) over the in-memory wiki. */
package launcher.wiki;

import com.atlassian.confluence.pages.Page;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fields {@code type} (page), {@code space} ({@code space.key}), {@code title}, {@code text} (title and body),
 * {@code id}, {@code parent}, {@code ancestor}; operators {@code = != ~ !~ in, not in}; {@code AND OR NOT ( )};
 * {@code ORDER BY title|id|created [ASC|DESC]} (created: the order pages were made in). {@code ~} matches words
 * contained, case ignored. Anything else is an {@link IllegalArgumentException} with the reason.
 */
class Cql {
    private static final Pattern TOKEN = Pattern.compile("\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|'(?:[^'\\\\]|\\\\.)*'|!=|!~|[()=~,]|[^\\s()=~,!\"']+)");

    private final List<String> myTokens = new ArrayList<>();
    private int myPos;
    final Predicate<Page> filter;
    final Comparator<Page> order;

    Cql(String cql) {
        Matcher m = TOKEN.matcher(cql);
        int end = 0;
        while (m.find() && m.start() == end) {
            myTokens.add(m.group(1));
            end = m.end();
        }
        if (!cql.substring(end).isBlank()) throw new IllegalArgumentException("Could not parse cql : " + cql);
        filter = or();
        order = orderBy();
        if (myPos < myTokens.size()) throw error("unexpected " + myTokens.get(myPos));
    }

    private Predicate<Page> or() {
        Predicate<Page> p = and();
        while (accept("or")) p = p.or(and());
        return p;
    }

    private Predicate<Page> and() {
        Predicate<Page> p = not();
        while (accept("and")) p = p.and(not());
        return p;
    }

    private Predicate<Page> not() {
        if (accept("not")) return not().negate();
        if (accept("(")) {
            Predicate<Page> p = or();
            expect(")");
            return p;
        }
        return clause();
    }

    private Predicate<Page> clause() {
        String field = word().toLowerCase(Locale.ROOT);
        if (!field.matches("type|space|space\\.key|title|text|id|parent|ancestor")) throw error("unknown field " + field);
        boolean negated = accept("not");
        if (accept("in")) {
            expect("(");
            List<String> values = new ArrayList<>();
            do values.add(value()); while (accept(","));
            expect(")");
            Predicate<Page> p = page -> values.stream().anyMatch(v -> equal(field, page, v));
            return negated ? p.negate() : p;
        }
        if (negated) throw error("IN expected after NOT");
        String op = next();
        if (op.contains("~") != field.matches("title|text") && !field.equals("title")) throw error("field " + field + " does not support " + op);
        String value = value();
        switch (op) {
            case "=": return page -> equal(field, page, value);
            case "!=": return page -> !equal(field, page, value);
            case "~": return page -> contains(field, page, value);
            case "!~": return page -> !contains(field, page, value);
            default: throw error("unknown operator " + op);
        }
    }

    private boolean equal(String field, Page page, String value) {
        switch (field) {
            case "type": return "page".equalsIgnoreCase(value);
            case "space": case "space.key": return page.getSpace().getKey().equals(value);
            case "title": return page.getTitle().equals(value);
            case "id": return String.valueOf(page.getId()).equals(value);
            case "parent": return page.getParent() != null && String.valueOf(page.getParent().getId()).equals(value);
            case "ancestor":
                for (Page p = page.getParent(); p != null; p = p.getParent()) {
                    if (String.valueOf(p.getId()).equals(value)) return true;
                }
                return false;
            default: throw error("field " + field + " does not support =");
        }
    }

    private boolean contains(String field, Page page, String value) {
        String text;
        switch (field) {
            case "title": text = page.getTitle(); break;
            case "text": text = page.getTitle() + " " + page.getBodyAsString(); break;
            default: throw error("field " + field + " does not support ~");
        }
        // Words match as substrings with case ignored, so "art" finds "start"; Confluence's ~
        // searches its index by whole words and stems.
        String lower = text.toLowerCase(Locale.ROOT);
        for (String word : value.toLowerCase(Locale.ROOT).split("\\s+")) {
            if (!word.isEmpty() && !lower.contains(word)) return false;
        }
        return true;
    }

    private Comparator<Page> orderBy() {
        if (!accept("order")) return null;
        if (!accept("by")) throw error("BY expected after ORDER");
        Comparator<Page> order = null;
        do {
            String field = word().toLowerCase(Locale.ROOT);
            Comparator<Page> c;
            // Both id and created sort by page id here, where Confluence sorts created by creation
            // date.
            if (field.equals("title")) c = Comparator.comparing(Page::getTitle, String.CASE_INSENSITIVE_ORDER);
            else if (field.equals("id") || field.equals("created")) c = Comparator.comparingLong(Page::getId);
            else throw error("cannot order by " + field);
            if (accept("desc")) c = c.reversed();
            else accept("asc");
            order = order == null ? c : order.thenComparing(c);
        } while (accept(","));
        return order;
    }

    private String value() {
        String token = next();
        if (token.startsWith("\"") || token.startsWith("'")) return token.substring(1, token.length() - 1).replaceAll("\\\\(.)", "$1");
        if (token.matches("[()=~,]|!=|!~")) throw error("value expected, got " + token);
        return token;
    }

    private String word() {
        String token = next();
        if (!token.matches("[A-Za-z][A-Za-z0-9_.]*")) throw error("field expected, got " + token);
        return token;
    }

    private String next() {
        if (myPos >= myTokens.size()) throw error("unexpected end");
        return myTokens.get(myPos++);
    }

    private boolean accept(String token) {
        if (myPos < myTokens.size() && myTokens.get(myPos).equalsIgnoreCase(token)) {
            myPos++;
            return true;
        }
        return false;
    }

    private void expect(String token) {
        if (!accept(token)) throw error(token + " expected");
    }

    private IllegalArgumentException error(String reason) {
        return new IllegalArgumentException("Could not parse cql : " + String.join(" ", myTokens) + " (" + reason + ")");
    }
}
