/*
 * Holds three Compose lambda instances that are built once when the class loads and wrap bodies
 * kept in ContactsComposables.
 */
package app.transfer;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

public abstract class ComposableLambdas {

    public static final ComposableLambda lambdaOne;

    public static final ComposableLambda lambdaTwo;

    public static final ComposableLambda lambdaThree;

    static {
        // Each number is the lambda's fixed key, and false marks the lambda as not tracked for
        // recomposition.
        lambdaOne = ComposableLambdaKt.composableLambdaInstance(
            -967329364,
            false,
            ContactsComposables.lambdaOneBody
        );
        lambdaTwo = ComposableLambdaKt.composableLambdaInstance(
            -2058968517,
            false,
            ContactsComposables.lambdaTwoBody
        );
        lambdaThree = ComposableLambdaKt.composableLambdaInstance(
            -155413627,
            false,
            ContactsComposables.lambdaThreeBody
        );
    }
}
