package j$.util.stream;

import java.util.Optional;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntFunction;
import java.util.function.ToLongFunction;
import java.util.stream.BaseStream;
import java.util.stream.Collector;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;
import java.util.stream.LongStream;

/**
 * Many members use raw parameter and return types, so the element type is not carried through
 * those calls and callers need casts.
 */
public interface Stream<T> extends BaseStream<T, Stream<T>> {
  boolean allMatch(Predicate action);

  boolean anyMatch(Predicate action);

  long count();

  Stream distinct();

  Stream dropWhile(Predicate predicate);

  Stream<T> filter(Predicate<? super T> action);

  Optional findAny();

  Optional findFirst();

  Stream flatMap(Function mapper);

  void forEach(Consumer action);

  void forEachOrdered(Consumer action);

  Stream limit(long limit);

  <R> Stream<R> map(Function<? super T, ? extends R> mapper);

  Optional<T> max(Comparator<? super T> comparator);

  Optional<T> min(Comparator<? super T> comparator);
  
  boolean noneMatch(Predicate action);
  
  Stream peek(Consumer action);

  Optional reduce(BinaryOperator accumulator);

  Object reduce(Object identity, BinaryOperator accumulator);

  Object reduce(Object identity, BiFunction accumulator, BinaryOperator combiner);

  Stream skip(long count);

  Stream sorted();

  Stream sorted(Comparator comparator);

  Stream takeWhile(Predicate predicate);

  Object[] toArray();

  Object[] toArray(IntFunction generator);

  IntStream mapToInt(ToIntFunction mapper);

	LongStream mapToLong(ToLongFunction mapper);

	DoubleStream mapToDouble(ToDoubleFunction mapper);

	DoubleStream flatMapToDouble(Function mapper);
	
	IntStream flatMapToInt(Function mapper);
	
	LongStream flatMapToLong(Function mapper);

  default List<T> toList() {
    // This ends the stream, because toArray is terminal. The array is copied before wrapping, so
    // the list cannot be modified and does not share the array. Null elements are kept. The cast
    // is unchecked because toArray() returns Object[].
    return Collections.unmodifiableList(new ArrayList<>(Arrays.asList((T[]) toArray())));
  }

  <R, A> R collect(Collector<? super T, A, R> collector);

  Object collect(Supplier supplier, BiConsumer accumulator, BiConsumer combiner);
}
