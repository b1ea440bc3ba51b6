/*
 * Stand-in for the host platform's formula engine: parseFormula checks the syntax of an
 * expression and throws IllegalArgumentException naming the position of the first error. It reads
 * numbers, quoted strings, names (a.b.c), function calls, parentheses, unary + - not !, the
 * operators * / % + -, the comparisons = == != <> < <= > >= and the logical and or && ||.
 */
package kd.bos.formula;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class FormulaEngine {

    private final List<String> tokens = new ArrayList<>();
    private final List<Integer> positions = new ArrayList<>();
    private int pos;

    private FormulaEngine(String text) {
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            if (Character.isDigit(c) || (c == '.' && i + 1 < text.length() && Character.isDigit(text.charAt(i + 1)))) {
                while (i < text.length() && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.')) {
                    i++;
                }
                if (text.substring(start, i).indexOf('.') != text.substring(start, i).lastIndexOf('.')) {
                    throw error("bad number", start);
                }
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_' || text.charAt(i) == '$')) {
                    i++;
                }
            } else if (c == '\'' || c == '"') {
                i = text.indexOf(c, i + 1);
                if (i < 0) {
                    throw error("unclosed string", start);
                }
                i++;
            } else if (i + 1 < text.length() && List.of("==", "!=", "<>", "<=", ">=", "&&", "||").contains(text.substring(i, i + 2))) {
                i += 2;
            } else if ("+-*/%()<>=!,.".indexOf(c) >= 0) {
                i++;
            } else {
                throw error("unexpected character '" + c + "'", start);
            }
            tokens.add(text.substring(start, i));
            positions.add(start);
        }
        positions.add(text.length());
    }

    /** Checks the expression's syntax; throws IllegalArgumentException at the first error. */
    public static void parseFormula(String formula) {
        if (formula == null || formula.trim().isEmpty()) {
            throw new IllegalArgumentException("empty expression");
        }
        FormulaEngine parser = new FormulaEngine(formula);
        parser.binary(0);
        if (parser.pos < parser.tokens.size()) {
            throw parser.error("unexpected '" + parser.tokens.get(parser.pos) + "'", parser.positions.get(parser.pos));
        }
    }

    private static final List<List<String>> LEVELS = List.of(List.of("or", "||"), List.of("and", "&&"),
            List.of("=", "==", "!=", "<>", "<", "<=", ">", ">="), List.of("+", "-"), List.of("*", "/", "%"));

    private void binary(int level) {
        if (level == LEVELS.size()) {
            unary();
            return;
        }
        binary(level + 1);
        while (pos < tokens.size() && LEVELS.get(level).contains(tokens.get(pos).toLowerCase(Locale.ROOT))) {
            pos++;
            binary(level + 1);
        }
    }

    private void unary() {
        String t = peek();
        if ("+".equals(t) || "-".equals(t) || "!".equals(t) || "not".equalsIgnoreCase(t)) {
            pos++;
            unary();
            return;
        }
        if ("(".equals(t)) {
            pos++;
            binary(0);
            expect(")");
        } else if (t != null && (Character.isDigit(t.charAt(0)) || t.charAt(0) == '.' || t.charAt(0) == '\'' || t.charAt(0) == '"')) {
            pos++;
        } else if (t != null && (Character.isLetter(t.charAt(0)) || t.charAt(0) == '_' || t.charAt(0) == '$')) {
            pos++;
            while (".".equals(peek())) {
                pos++;
                name();
            }
            if ("(".equals(peek())) {
                pos++;
                if (!")".equals(peek())) {
                    binary(0);
                    while (",".equals(peek())) {
                        pos++;
                        binary(0);
                    }
                }
                expect(")");
            }
        } else {
            throw error(t == null ? "unexpected end" : "unexpected '" + t + "'", positions.get(pos));
        }
    }

    private void name() {
        String t = peek();
        if (t == null || !(Character.isLetter(t.charAt(0)) || t.charAt(0) == '_' || t.charAt(0) == '$')) {
            throw error("name expected", positions.get(pos));
        }
        pos++;
    }

    private void expect(String token) {
        if (!token.equals(peek())) {
            throw error("'" + token + "' expected", positions.get(pos));
        }
        pos++;
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : null;
    }

    private IllegalArgumentException error(String what, int at) {
        return new IllegalArgumentException(what + " at position " + (at + 1));
    }
}
