/*
 * Maps a reducer number chosen at construction to a state-reducing call on the SimpleContext it is
 * invoked with, and returns that call's result.
 */
package se.synenia.media.reader.screens.usertitlepicker.state;

import org.orbitmvi.orbit.syntax.simple.SimpleContext;

import unnamed.ok2;

public final class ProcessActionFunction implements ok2 {
    public final int reducerType;

    public  ProcessActionFunction(int i) {
        this.reducerType = i;
    }

    @Override
    public final Object invoke(Object obj) {
        int i = this.reducerType;
        // The cast runs before the switch, so a wrong argument type fails for every reducer
        // number.
        SimpleContext simpleContext = (SimpleContext) obj;
        switch (i) {
            case 0:
                return DefaultUserTitlePickerScreenActionProcessor$process$2.reduceState(simpleContext);
            // Only 0 goes to reduceState; 1, 2 and every other value, such as -1 or 7, reach
            // reduceDefaultState.
            case 1:
                return DefaultUserTitlePickerScreenActionProcessor$process$2.reduceDefaultState(simpleContext);
            case 2:
                return DefaultUserTitlePickerScreenActionProcessor$process$2.reduceDefaultState(simpleContext);
            default:
                return DefaultUserTitlePickerScreenActionProcessor$process$2.reduceDefaultState(simpleContext);
        }
    }
}
