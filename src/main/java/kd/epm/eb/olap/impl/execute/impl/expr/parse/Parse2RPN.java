/*
 * parse() first runs toRPN, a shunting-yard pass that cuts the formula into bracketed member
 * tokens, number tokens and operator characters in postfix order. It then folds that list with a
 * stack into MemberExpr, NumberExpr and BinaryExpr nodes and keeps the root in expr for getExpr.
 * Runtime failures from either pass leave parse() as an IllegalArgumentException that carries the
 * formula text.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.parse;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.Expr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.NumberExpr;

/**
 * Parses a rule formula such as [Account.A1] = [Account.A2] * 1.1 + [Account.A3,Entity.E01]:
 * member references, numbers, + - * /, parentheses and one =. The formula is turned into reverse
 * Polish order, then into an expression tree.
 */
public class Parse2RPN {
    // 按优先级从低到高
    private static final String OPERATORS = "=+-*/";
    private final String formula;
    /**
     * Root of the tree built by parse(); null until parse() has run.
     */
    private Expr expr;

    public Parse2RPN(String formula) {
        this.formula = formula;
    }

    public void parse() {
        try {
            List<String> rpn = toRPN();
            Deque<Expr> stack = new ArrayDeque<>();
            for (String token : rpn) {
                if (token.startsWith("[")) {
                    stack.push(new MemberExpr(token));
                } else if (OPERATORS.contains(token)) {
                    // The right operand is popped first because postfix order pushed it last: for
                    // "[A2] 1.1 *" right is 1.1 and left is [A2]. An operator short of operands
                    // pops an empty deque, which throws NoSuchElementException.
                    Expr right = stack.pop();
                    stack.push(new BinaryExpr(token.charAt(0), stack.pop(), right));
                } else {
                    // Any other token came from the digit scan; a token such as "1.2.3" makes
                    // BigDecimal throw NumberFormatException.
                    stack.push(new NumberExpr(new BigDecimal(token)));
                }
            }
            expr = stack.pop();
            // Rejects leftovers on the stack, for example "[A1] [A2] = 1", and a second '='. For
            // "[A1] = 1 = 2" the root is still '=', but two '=' tokens are counted.
            if (!stack.isEmpty() || !(expr instanceof BinaryExpr) || ((BinaryExpr) expr).getOperator() != '='
                    || rpn.stream().filter("="::equals).count() != 1) {
                throw new IllegalArgumentException("A formula is one member reference = an expression");
            }
        } catch (RuntimeException e) {
            // This also wraps the check above, so every message from parse() names the formula.
            throw new IllegalArgumentException("Cannot parse formula: " + formula, e);
        }
    }

    /**
     * Operands go straight to the output, while operators wait on ops until an operator of no
     * higher precedence, a ')' or the end of the text pops them.
     */
    private List<String> toRPN() {
        List<String> rpn = new ArrayList<>();
        Deque<Character> ops = new ArrayDeque<>();
        int i = 0;
        while (i < formula.length()) {
            char c = formula.charAt(i);
            // start marks the token's first character, and i already points past it, which is
            // enough for one-character tokens.
            int start = i++;
            if (c == '[') {
                // A member token runs through the first ']' after start; when there is none,
                // indexOf gives -1 and i becomes 0.
                i = formula.indexOf(']', start) + 1;
                if (i == 0) {
                    throw new IllegalArgumentException("Unclosed [");
                }
                rpn.add(formula.substring(start, i));
            } else if (Character.isDigit(c)) {
                // A number must begin with a digit and then takes digits and dots, so "1.1" is one
                // token.
                while (i < formula.length() && (Character.isDigit(formula.charAt(i)) || formula.charAt(i) == '.')) {
                    i++;
                }
                rpn.add(formula.substring(start, i));
            } else if (c == '(') {
                ops.push(c);
            } else if (c == ')') {
                // Pops operators back to the matching '('. With no '(' on ops, peek gives null and
                // unboxing it throws NullPointerException, which parse() wraps.
                while (ops.peek() != '(') {
                    rpn.add(String.valueOf(ops.pop()));
                }
                ops.pop();
            } else if (OPERATORS.indexOf(c) >= 0) {
                // Using >= makes equal levels left-associative: "a - b + c" pops '-' before
                // pushing '+', which gives a b - c +.
                while (!ops.isEmpty() && ops.peek() != '(' && precedence(ops.peek()) >= precedence(c)) {
                    rpn.add(String.valueOf(ops.pop()));
                }
                ops.push(c);
            } else if (!Character.isWhitespace(c)) {
                // Whitespace is skipped. Any other character, such as a letter outside brackets,
                // fails with its index.
                throw new IllegalArgumentException("Unexpected " + c + " at " + start);
            }
        }
        // Operators left at the end drain in stack order, and a '(' still waiting means it was
        // never closed.
        while (!ops.isEmpty()) {
            char op = ops.pop();
            if (op == '(') {
                throw new IllegalArgumentException("Unclosed (");
            }
            rpn.add(String.valueOf(op));
        }
        return rpn;
    }

    private static int precedence(char op) {
        // Integer division turns the index in OPERATORS into a level: '=' 0 gives 0, '+' 1 and '-'
        // 2 give 1, '*' 3 and '/' 4 give 2.
        return (OPERATORS.indexOf(op) + 1) / 2;
    }

    public Expr getExpr() {
        return expr;
    }
}
