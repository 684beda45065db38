/*
 * Callbacks through which edge states, rotary positions and totals reach a counter.
 */
package unnamed;

public interface CounterListener
{
    void onEdge(int newEdge, CounterPosition rotary);
    void onTotalSet(double total, int running);
}
