/*
 * Abstract RxJava subscribe source that adds nothing to ObservableOnSubscribe.
 */
package app.http;

import io.reactivex.ObservableOnSubscribe;

abstract class AbstractEmitter implements ObservableOnSubscribe {
}
