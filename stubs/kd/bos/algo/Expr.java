// Stand-in for the host platform's data-set engine: a small expression parser and evaluator.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Expr {
    // A parsed select item: column name plus its expression.
    record Item(String name, Expr expr) {
    }

    private record Tok(char kind, String text) {
    }

    private final Function<Object[], Object> fn;
    final DataType type; // null only for a bare null literal

    private Expr(Function<Object[], Object> fn, DataType type) {
        this.fn = fn;
        this.type = type;
    }

    Object eval(Object[] row) {
        return fn.apply(row);
    }

    DataType columnType() {
        return type == null ? DataType.StringType : type;
    }

    static Expr parse(String text, RowMeta meta) {
        Parser p = new Parser(text, meta);
        Expr e = p.expr();
        if (p.pos < p.toks.size()) {
            throw p.error();
        }
        return e;
    }

    // Parses "EXPR", "EXPR alias" or "EXPR as alias".
    static Item item(String text, RowMeta meta) {
        Parser p = new Parser(text, meta);
        Expr e = p.expr();
        int left = p.toks.size() - p.pos;
        if (left == 0) {
            return new Item(text.trim(), e);
        }
        if (left == 2 && p.isWord("as")) {
            p.pos++;
        }
        if (p.toks.size() - p.pos == 1 && p.peek().kind == 'I') {
            return new Item(p.peek().text, e);
        }
        throw p.error();
    }

    // Groups: 1 string, 2 number, 3 field name or keyword, 4 symbol.
    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(?:'([^']*+(?:''[^']*+)*+)'|(-?\\d+(?:\\.\\d+)?)|([\\p{L}_][\\p{L}\\p{N}_.]*)|([+()]))\\s*");

    private static final class Parser {
        final String src;
        final RowMeta meta;
        final List<Tok> toks = new ArrayList<>();
        int pos;

        Parser(String src, RowMeta meta) {
            this.src = src;
            this.meta = meta;
            Matcher m = TOKEN.matcher(src);
            int at = 0;
            while (m.find() && m.start() == at) {
                at = m.end();
                int g = 1;
                while (m.group(g) == null) {
                    g++;
                }
                String text = g == 1 ? m.group(1).replace("''", "'") : m.group(g); // '' is a quote
                toks.add(new Tok(g == 4 ? text.charAt(0) : "SNI".charAt(g - 1), text));
            }
            if (at != src.length()) {
                throw error();
            }
        }

        IllegalArgumentException error() {
            return new IllegalArgumentException("cannot parse expression: " + src);
        }

        Tok peek() {
            return pos < toks.size() ? toks.get(pos) : new Tok('E', "");
        }

        boolean isWord(String w) {
            return peek().kind == 'I' && peek().text.equalsIgnoreCase(w);
        }

        void expect(String w) {
            Tok t = peek();
            boolean ok = t.kind == 'I' ? t.text.equalsIgnoreCase(w) : t.kind != 'S' && t.text.equals(w);
            if (!ok) {
                throw error();
            }
            pos++;
        }

        // expr := term ('+' term)*
        Expr expr() {
            // Only + is an operator in this stub, and it serves as both addition and string
            // concatenation; the host's engine also takes -, * and /.
            Expr e = term();
            while (peek().kind == '+') {
                pos++;
                Expr a = e;
                Expr b = term();
                DataType t = Values.merge(a.type, b.type);
                e = new Expr(row -> plus(a.eval(row), b.eval(row)), t);
            }
            return e;
        }

        Expr term() {
            Tok t = peek();
            pos++;
            switch (t.kind) {
                case 'S':
                    return new Expr(row -> t.text, DataType.StringType);
                case 'N':
                    Object num = t.text.contains(".") ? new BigDecimal(t.text) : (Object) Long.valueOf(t.text);
                    return new Expr(row -> num, num instanceof Long ? DataType.LongType : DataType.BigDecimalType);
                case '(':
                    Expr inner = expr();
                    expect(")");
                    return inner;
                case 'I':
                    return word(t.text);
                default:
                    throw error();
            }
        }

        Expr word(String w) {
            if (w.equalsIgnoreCase("null")) {
                return new Expr(row -> null, null);
            }
            // A case test here can only be IS NULL, with one THEN and one ELSE branch, while the
            // host's engine takes general conditions such as comparisons.
            if (w.equalsIgnoreCase("case") && isWord("when")) {
                pos++;
                Expr test = expr();
                expect("is");
                expect("null");
                expect("then");
                Expr a = expr();
                expect("else");
                Expr b = expr();
                expect("end");
                return new Expr(row -> test.eval(row) == null ? a.eval(row) : b.eval(row),
                        Values.merge(a.type, b.type));
            }
            if (w.equalsIgnoreCase("cast") && peek().kind == '(') {
                pos++;
                Expr x = expr();
                expect("as");
                expect("string");
                expect(")");
                return new Expr(row -> Values.text(x.eval(row)), DataType.StringType);
            }
            int i = meta.indexOf(w);
            return new Expr(row -> row[i], meta.field(i).getDataType());
        }
    }

    // String concatenation when either side is a String, else numeric addition.
    private static Object plus(Object a, Object b) {
        if (a instanceof String || b instanceof String) {
            return (a == null ? "" : Values.text(a)) + (b == null ? "" : Values.text(b));
        }
        return Values.add(a, b);
    }
}
