/**
 * The README's instrumentation example: hello.points selects square and greet, not skip.
 * It makes args[0] (default 10) rounds of calls, one every half second.
 */
public class Hello {
    static int square(int n) { return n * n; }

    static String greet(String who) { return "Hello " + who; }

    static int skip(int n) { return n + 1; }

    public static void main(String[] args) throws Exception {
        int n = args.length > 0 ? Integer.parseInt(args[0]) : 10;
        for (int i = 0; i < n; i++) {
            System.out.println(greet("#" + square(i)) + " " + skip(i));
            Thread.sleep(500);
        }
        System.exit(0);    // the probe's threads would keep the JVM alive
    }
}
