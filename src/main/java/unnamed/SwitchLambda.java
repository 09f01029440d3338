/*
 * A single ValueFunction that holds many small callbacks in one class: invoke switches on the byte
 * tag branch and treats first, second, third and the call argument as the values that case needs,
 * casting each one. The cases cover animation and fling steps, scroll dispatch, building
 * navigation items, menus and list content, rewriting three SQLite tables, drag-and-drop and focus
 * traversal, anchored placement, lifecycle and listener registration, selection toggling and
 * text-selection gestures. The general constructor takes the tag directly, while three others fix
 * it at 25, 3 or 6. The objects supplied must match the casts of the chosen case, because a
 * mismatch only shows up as a ClassCastException when invoke runs.
 */
package unnamed;

import android.app.Activity;
import android.app.RemoteAction;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.textclassifier.TextClassification;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Ref.FloatRef;
import kotlin.jvm.internal.Ref.LongRef;
import kotlin.jvm.internal.Ref.ObjectRef;
import kotlin.math.MathKt;
import kotlinx.coroutines.CoroutineScope;
import kotlin.sequences.Sequence;
import kotlinx.coroutines.flow.MutableStateFlow;

/**
 * Its own fields are final; any mutation during invoke happens in the captured objects, such as
 * the Ref holders that several cases update.
 */
public final class SwitchLambda implements ValueFunction {
    /**
     * Byte tag read by the switch in invoke; 0 through 27 pick a named case, and every other byte
     * value, negatives included, runs the default tap handler.
     */
    public final byte branch;
    /**
     * The three captured values; their runtime types differ per branch, and each case casts them
     * in first, second, third order to the types its local names show.
     */
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * The tag comes last; callers must pair it with objects whose runtime types match that case's
     * casts, for example branch 13 needs a List, a ValueFunction and an IntCell.
     */
    public SwitchLambda(Object first, Object second, Object third, byte branch) {
        this.branch = branch;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * Fixes the tag at 25; invoke passes the set, the second parameter, the call argument and fn
     * to RestoreHandle, and the parameter named third is not kept.
     */
    public SwitchLambda(Set first, ContentLambda second, ContentLambda third, ValueFunction fn) {
        this.branch = 25;
        this.first = first;
        this.second = second;
        this.third = fn;
    }

    /**
     * Fixes the tag at 3; the job goes into the second slot and the holder into the third,
     * matching case 3's casts, while the spec parameter is not kept.
     */
    public SwitchLambda(ScrollAnimationNode first, ScrollAnimationSpec second, kotlinx.coroutines.Job third, ScrollLogicHolder fourth) {
        this.branch = 3;
        this.first = first;
        this.second = third;
        this.third = fourth;
    }

    /**
     * Fixes the tag at 6 with the previous-value holder, the consumer and the velocity holder; the
     * settings parameter is not kept, since case 6 reads the animation from its scope argument.
     */
    public SwitchLambda(FloatRef first, ScrollConsumer second, FloatRef third, FlingSettings fourth) {
        this.branch = 6;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final Object invoke(Object arg) {
        // Every case returns a value: most return Unit.INSTANCE, while the traversal, focus,
        // slider, restore and disposal cases return a result the caller acts on.
        switch (this.branch) {
            // Per-frame clamp for a running animation: after syncing the scope into the
            // animation's state it clamps the current value, and if clamping moved it, say clamp
            // maps 120 to 100, the clamped value goes into both the animation state and the
            // mirror, the animation is cancelled and changed is set.
            case 0 -> {
                ClampedAnimation animation = (ClampedAnimation) this.first;
                ValueMirror mirror = (ValueMirror) this.second;
                BooleanRef changed = (BooleanRef) this.third;
                AnimationScope scope = (AnimationScope) arg;
                // Copying happens before the clamped write below, so within this call the clamped
                // value is the last value stored in animation.state.
                AnimationSync.copyInto(scope, animation.state);
                MutableStateFlow valueState = scope.valueState;
                Object clamped = animation.clamp(valueState.getValue());
                // areEqual tolerates null, so only a value that clamp actually altered triggers
                // the writes and the cancel; an unaltered value leaves changed as it was.
                if (!Intrinsics.areEqual(clamped, valueState.getValue())) {
                    animation.state.valueState.setValue(clamped);
                    mirror.latestValue.setValue(clamped);
                    scope.cancelAnimation();
                    changed.element = true;
                }
                return Unit.INSTANCE;
            }
            // Hands the event to a new coroutine in taskScope running a SuspendBlock with the
            // state flow and controller; invoke returns right after launching, without waiting.
            case 1 -> {
                CoroutineScope taskScope = (CoroutineScope) this.first;
                MutableStateFlow state = (MutableStateFlow) this.second;
                PageController controller = (PageController) this.third;
                TriggerEvent event = (TriggerEvent) arg;
                Coroutines.launch(taskScope, null, null, new SuspendBlock(event, state, controller, null, (byte) 6), 3);
                return Unit.INSTANCE;
            }
            // Registers the label together with a callback bound to the scope and controller as
            // the receiver's onActivate action.
            case 2 -> {
                String label = (String) this.first;
                CoroutineScope taskScope = (CoroutineScope) this.second;
                PageController controller = (PageController) this.third;
                SemanticsReceiver receiver = (SemanticsReceiver) arg;
                CallbackLambda callback = new CallbackLambda(taskScope, controller, (byte) 7);
                receiver.set(ActionKeys.onActivate, new NamedAction(label, callback));
                return Unit.INSTANCE;
            }
            // One step of a scroll animation: the animation delta is turned into an offset,
            // dispatched through the holder's scroll logic, and the job is cancelled when less
            // than the full delta was consumed.
            case 3 -> {
                ScrollAnimationNode node = (ScrollAnimationNode) this.first;
                kotlinx.coroutines.Job job = (kotlinx.coroutines.Job) this.second;
                ScrollLogicHolder holder = (ScrollLogicHolder) this.third;
                float delta = (Float) arg;
                // sign is -1 unless reverseDirection is set; it is applied to the delta on the way
                // in and to the consumed amount on the way out, so consumed ends up in the same
                // direction as delta.
                float sign = 1.0f;
                if (!node.reverseDirection) {
                    sign = -1.0f;
                }
                float scaled = sign * delta;
                ScrollLogic logic = node.scrollLogic;
                long offset = logic.reverseIfNeeded(logic.toOffset(scaled));
                ScrollLogic holderLogic = holder.logic;
                float consumed = logic.toFloat(logic.reverseIfNeeded(holderLogic.dispatchScroll(holderLogic.outerScope, offset, 1))) * sign;
                // Compared by magnitude: with delta 10 and consumed 4 the job is cancelled with a
                // message reporting (4.0 < 10.0), while consuming all 10 lets the animation go on.
                if (Math.abs(consumed) < Math.abs(delta)) {
                    String message = "Scroll animation cancelled because scroll was not consumed (" + consumed + " < "
                            + delta + ")";
                    CancellationException exception = new CancellationException(message);
                    exception.initCause(null);
                    job.cancel(exception);
                }
                return Unit.INSTANCE;
            }
            // Appends one NavItem per entry in list order; an entry is selected when the current
            // screen has exactly the same runtime class as the entry's screen, so the screens'
            // field values play no part.
            case 4 -> {
                Iterable iterable = (List) this.first;
                ScreenKey currentScreen = (ScreenKey) this.second;
                ScreenNavigator navigator = (ScreenNavigator) this.third;
                ItemRegistry registry = (ItemRegistry) arg;
                // getClass only dereferences registry, so a null argument fails here with a
                // NullPointerException before any item is built.
                registry.getClass();
                Iterator it = iterable.iterator();
                while (it.hasNext()) {
                    ScreenEntry entry = (ScreenEntry) it.next();
                    boolean selected = currentScreen.getClass() == entry.screen.getClass();
                    // Each item gets its own click callback plus icon and label blocks bound to
                    // this entry alone.
                    CallbackLambda onClick = new CallbackLambda(entry, navigator, (byte) 13);
                    EntryLambda iconLambda = new EntryLambda(entry, (byte) 0);
                    ComposableBlock iconBlock = new ComposableBlock(-221562554, true, iconLambda);
                    EntryLambda labelLambda = new EntryLambda(entry, (byte) 1);
                    ComposableBlock labelBlock = new ComposableBlock(1352855779, true, labelLambda);
                    ItemStyle style = ItemStyle.STANDARD;
                    registry.entries.append(new NavItem(selected, onClick, iconBlock, style, labelBlock));
                }
                return Unit.INSTANCE;
            }
            // Replaces the contents of the icons, categories and app_filter tables with the three
            // sequences: all rows are deleted first, then each element is inserted in iteration
            // order.
            case 5 -> {
                Sequence categories = (Sequence) this.first;
                Sequence icons = (Sequence) this.second;
                Sequence appFilters = (Sequence) this.third;
                SQLiteDatabase database = (SQLiteDatabase) arg;
                database.getClass();
                // A null whereClause removes every row, so rows missing from the new sequences do
                // not survive the rebuild.
                database.delete("icons", null, null);
                database.delete("categories", null, null);
                database.delete("app_filter", null, null);
                // Each sequence is iterated exactly once; an empty sequence leaves its table
                // empty.
                Iterator categoryIterator = categories.iterator();
                while (categoryIterator.hasNext()) {
                    CategoryEntity category = (CategoryEntity) categoryIterator.next();
                    ContentValues categoryValues = new ContentValues(2);
                    categoryValues.put("title", category.title);
                    categoryValues.put("sort_index", Integer.valueOf(category.sortIndex));
                    // With CONFLICT_REPLACE a row that clashes with an existing unique key
                    // replaces it, and the later duplicate in the list wins.
                    database.insertWithOnConflict("categories", null, categoryValues, SQLiteDatabase.CONFLICT_REPLACE);
                }
                Iterator iconIterator = icons.iterator();
                while (iconIterator.hasNext()) {
                    RawIconEntry icon = (RawIconEntry) iconIterator.next();
                    ContentValues iconValues = new ContentValues(5);
                    iconValues.put("drawable_name", icon.drawableName);
                    iconValues.put("title", icon.name);
                    iconValues.put("category", icon.category);
                    iconValues.put("resource_id", Integer.valueOf(icon.resourceId));
                    iconValues.put("sort_index", Integer.valueOf(icon.sortIndex));
                    database.insertWithOnConflict("icons", null, iconValues, SQLiteDatabase.CONFLICT_REPLACE);
                }
                // Filter rows map a component string to a drawable name and follow the same
                // replace-on-conflict rule as categories.
                Iterator filterIterator = appFilters.iterator();
                while (filterIterator.hasNext()) {
                    AppFilterEntity filter = (AppFilterEntity) filterIterator.next();
                    ContentValues filterValues = new ContentValues(2);
                    filterValues.put("component", filter.component);
                    filterValues.put("drawable_name", filter.drawableName);
                    database.insertWithOnConflict("app_filter", null, filterValues, SQLiteDatabase.CONFLICT_REPLACE);
                }
                return Unit.INSTANCE;
            }
            // One frame of a fling: delta is the change in the animated value since the last
            // frame, the consumer takes what it can, and previousValue and velocity are updated
            // for the next frame and for the caller.
            case 6 -> {
                FloatRef previousValue = (FloatRef) this.first;
                ScrollConsumer consumer = (ScrollConsumer) this.second;
                FloatRef velocity = (FloatRef) this.third;
                AnimationScope scope = (AnimationScope) arg;
                // Reading the value before consume and storing previousValue after means each
                // delta covers exactly the change since the prior frame; previous 10 and current
                // 15 give delta 5.
                float delta = ((Number) scope.valueState.getValue()).floatValue() - previousValue.element;
                float consumed = consumer.consume(delta);
                previousValue.element = ((Number) scope.valueState.getValue()).floatValue();
                // velocity is converted from the scope's velocity vector through the animation's
                // fromVector, so it is held in the animated value's own units.
                velocity.element = ((Number) scope.animation.fromVector.invoke(scope.velocityVector)).floatValue();
                // Cancels when more than half a unit went unconsumed: with delta 5, consuming 4
                // leaves 1 and cancels, while consuming 4.6 leaves 0.4 and the fling continues.
                if (Math.abs(delta - consumed) > 0.5f) {
                    scope.cancelAnimation();
                }
                return Unit.INSTANCE;
            }
            // Turns each item of the spec into menu entries in order: custom items,
            // text-classification items and dividers are handled, and items of any other type add
            // nothing.
            case 7 -> {
                MenuSpec spec = (MenuSpec) this.first;
                Context context = (Context) this.second;
                MenuState menuState = (MenuState) this.third;
                MenuBuilder builder = (MenuBuilder) arg;
                List items = spec.items;
                int size = items.size();
                for (int i = 0; i < size; i++) {
                    MenuItemSpec item = (MenuItemSpec) items.get(i);
                    if (item instanceof CustomMenuItem) {
                        CustomMenuItem custom = (CustomMenuItem) item;
                        LabelLambda label = new LabelLambda(custom, (byte) 9);
                        ComposableBlock icon;
                        // An iconRes of 0 means no icon block is built and addEntry receives null
                        // for it.
                        if (custom.iconRes == 0) {
                            icon = null;
                        } else {
                            IconLambda iconLambda = new IconLambda(custom, (byte) 0);
                            icon = new ComposableBlock(-1930700965, true, iconLambda);
                        }
                        MenuBuilder.addEntry(builder, label, icon, new CallbackLambda(custom, menuState, (byte) 16), 6);
                    } else if (item instanceof ClassifiedMenuItem) {
                        // Classification items need API 28 or later and a non-null context;
                        // otherwise they are skipped without adding an entry.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            ClassifiedMenuItem classified = (ClassifiedMenuItem) item;
                            if (context != null) {
                                int actionIndex = classified.actionIndex;
                                TextClassification classification = classified.classification;
                                Drawable drawable = classified.icon;
                                // A negative actionIndex uses the classification itself, whose
                                // entry runs a BoundAction with the context; a non-negative index
                                // picks that RemoteAction from getActions, and List.get throws
                                // IndexOutOfBoundsException if the index is past the end.
                                if (actionIndex < 0) {
                                    LabelLambda label = new LabelLambda(classification, (byte) 28);
                                    ComposableBlock icon;
                                    if (drawable != null) {
                                        DrawableLambda drawableLambda = new DrawableLambda(drawable, (byte) 0);
                                        icon = new ComposableBlock(-1123224187, true, drawableLambda);
                                    } else {
                                        icon = null;
                                    }
                                    MenuBuilder.addEntry(builder, label, icon, new BoundAction(context, classification, (byte) 14), 6);
                                } else {
                                    RemoteAction action = (RemoteAction) classification.getActions().get(actionIndex);
                                    LabelLambda label = new LabelLambda(action, (byte) 29);
                                    ComposableBlock icon;
                                    if (drawable != null) {
                                        DrawableLambda drawableLambda = new DrawableLambda(drawable, (byte) 1);
                                        icon = new ComposableBlock(1106162332, true, drawableLambda);
                                    } else {
                                        icon = null;
                                    }
                                    MenuBuilder.addEntry(builder, label, icon, new RemoteActionLambda(action, (byte) 29), 6);
                                }
                            }
                        }
                    } else if (item instanceof MenuDivider) {
                        // Dividers bypass addEntry and append the shared DIVIDER entry directly.
                        builder.entries.add(MenuEntries.DIVIDER);
                    }
                }
                return Unit.INSTANCE;
            }
            // Visitor for a drag-and-drop traversal: each node that accepts drops gets a target
            // from its factory for this session, and anyAccepted records whether at least one node
            // produced one.
            case 8 -> {
                DragSession session = (DragSession) this.first;
                DropTargetNode rootNode = (DropTargetNode) this.second;
                BooleanRef anyAccepted = (BooleanRef) this.third;
                DropTargetNode node = (DropTargetNode) arg;
                // A node that doesn't accept drops cuts off its whole subtree, so targets nested
                // below it are never asked.
                if (!node.acceptsDrops) {
                    return TraversalAction.SkipSubtreeAndContinueTraversal;
                }
                // activeTarget has to be null when a session starts; a leftover target is reported
                // through Failures.illegalState.
                if (node.activeTarget != null) {
                    Failures.illegalState("DragAndDropTarget self reference must be null at the start of a drag and drop session");
                }
                ValueFunction targetFactory = node.targetFactory;
                // A missing factory counts the same as a factory returning null: the node gets no
                // target and is not added as interested.
                DropTarget target = targetFactory != null ? (DropTarget) targetFactory.invoke(session) : null;
                node.activeTarget = target;
                boolean accepted = target != null;
                // Accepting nodes are added to the interestedNodes of the drag-and-drop manager
                // reached through rootNode's owner.
                if (accepted) {
                    ((DragAndDropManagerImpl) ((ComposeOwner) NodeAccess.requireOwner(rootNode)).getDragAndDropManager()).interestedNodes.add(node);
                }
                // The OR keeps the flag true once any node has accepted, even if later nodes
                // decline.
                anyAccepted.element = anyAccepted.element || accepted;
                return TraversalAction.ContinueTraversal;
            }
            // Places the dragged child at the anchored position: during lookahead the position of
            // the target anchor is used, otherwise the live offset.
            case 9 -> {
                Unit done = Unit.INSTANCE;
                DragAxis horizontal = DragAxis.Horizontal;
                LookaheadAware lookahead = (LookaheadNode) this.first;
                AnchoredDragNode node = (AnchoredDragNode) this.second;
                ChildPlaceable child = (ChildPlaceable) this.third;
                PlacementContext context = (PlacementContext) arg;
                boolean lookingAhead = lookahead.isLookingAhead();
                AnchoredState state = node.state;
                float position = lookingAhead ? state.anchors().positionOf(((DerivedCell) node.state.targetValue).getValue()) : ((FloatCell) state.offset).floatValue();
                boolean lookingAheadNow = lookahead.isLookingAhead();
                // A NaN position from either source throws MissingAnchorException carrying the
                // lookahead flag, label, anchors and target value.
                if (Float.isNaN(position)) {
                    throw new MissingAnchorException(lookingAheadNow, node.label, node.state.anchors(), ((DerivedCell) node.state.targetValue).getValue());
                }
                // Only a horizontal axis in right-to-left layout flips the sign: position 40 gives
                // x -40 and y 0 there, x 40 in left-to-right, and x 0, y 40 on a vertical axis.
                float sign = (NodeAccess.requireLayoutNode(node).layoutDirection == LayoutDir.Rtl && node.axis == horizontal) ? -1.0f : 1.0f;
                float x = node.axis == horizontal ? sign * position : 0.0f;
                float y = node.axis == DragAxis.Vertical ? position : 0.0f;
                // placingFlag is true only for the duration of the place call.
                context.placingFlag = true;
                // roundToInt rounds half up, so 40.5 becomes 41; NaN, which roundToInt rejects,
                // was already excluded above.
                PlacementContext.place(context, child, MathKt.roundToInt(x), MathKt.roundToInt(y));
                context.placingFlag = false;
                return done;
            }
            // Focus search step: returns false for the start node itself, null with a diagnostic
            // when the search reaches the root, and otherwise whatever onFound returns for the
            // candidate.
            case 10 -> {
                FocusNode startNode = (FocusNode) this.first;
                FocusManagerImpl focusManager = (FocusManagerImpl) this.second;
                ValueFunction onFound = (ValueFunction) this.third;
                FocusNode candidate = (FocusNode) arg;
                boolean found = false;
                if (!Intrinsics.areEqual(candidate, startNode)) {
                    if (Intrinsics.areEqual(candidate, focusManager.root)) {
                        FocusDiagnostics.report("Focus search landed at the root.");
                        // Returning null rather than false keeps reaching the root distinct from
                        // an ordinary rejection.
                        return null;
                    }
                    found = (Boolean) onFound.invoke(candidate);
                }
                return found;
            }
            // Opens the link only while enabled holds true and the context is an Activity; with
            // any other Context the click does nothing.
            case 11 -> {
                Context context = (Context) this.first;
                MutableStateFlow enabled = (MutableStateFlow) this.second;
                LinkScreenModel model = (LinkScreenModel) this.third;
                String link = (String) arg;
                link.getClass();
                // The flow's value is unboxed, so it must hold a non-null Boolean.
                if (((Boolean) enabled.getValue()).booleanValue()) {
                    Activity activity = context instanceof Activity ? (Activity) context : null;
                    if (activity != null) {
                        model.opener.open(activity, link);
                    }
                }
                return Unit.INSTANCE;
            }
            // Builds list content in a fixed order: header slot, optional title, empty-state slot
            // when rows is empty, one item per row, then the footer.
            case 12 -> {
                String title = (String) this.first;
                List rows = (List) this.second;
                ContentLambda footer = (ContentLambda) this.third;
                ListBuilder builder = (ListBuilder) arg;
                builder.getClass();
                ListBuilder.item(builder, ListSlots.HEADER);
                if (title != null) {
                    // A blank title such as three spaces is dropped, so only a title with a
                    // visible character gets its own item.
                    if (kotlin.text.StringsKt.isBlank(title)) {
                        title = null;
                    }
                    if (title != null) {
                        TitleLambda titleContent = new TitleLambda(title, (byte) 0);
                        ListBuilder.item(builder, new ComposableBlock(2082882820, true, titleContent));
                    }
                }
                // With no rows the EMPTY slot is added and items below receives size 0, so the
                // footer still follows directly.
                if (rows.isEmpty()) {
                    ListBuilder.item(builder, ListSlots.EMPTY);
                }
                KeyLambda keyLambda = new KeyLambda((byte) 1);
                int size = rows.size();
                // Keys come from KeyLambda applied through KeyedLambda over the same rows list
                // that renders them, so keys and row content line up by index.
                KeyedLambda keyed = new KeyedLambda(keyLambda, rows, (byte) 10);
                RowLambda rowContent = new RowLambda(rows, (byte) 0);
                builder.items(size, null, keyed, new ComposableBlock(802480018, true, rowContent));
                FooterLambda footerContent = new FooterLambda(footer, (byte) 1);
                ListBuilder.item(builder, new ComposableBlock(-722085541, true, footerContent));
                return Unit.INSTANCE;
            }
            // Slider change: the float position is rounded to the nearest index and capped at the
            // last option, then stored and reported. With three options, 2.6 rounds to 3 and is
            // capped to 2, while 0.4 gives 0. Only the upper end is capped, so options must be
            // non-empty and the position at least -0.5.
            case 13 -> {
                List options = (List) this.first;
                ValueFunction onSelect = (ValueFunction) this.second;
                IntCell selectedIndex = (IntCell) this.third;
                selectedIndex.setIntValue(kotlin.ranges.RangesKt.coerceAtMost(MathKt.roundToInt((Float) arg), kotlin.collections.CollectionsKt.getLastIndex(options)));
                // Reading back selectedIndex passes the option at the stored, already capped
                // index.
                onSelect.invoke(options.get(selectedIndex.intValue()));
                return Boolean.TRUE;
            }
            case 14 -> {
                // The low 32 bits of the packed offset hold the y coordinate.
                SliderMath.onVerticalPosition((List) this.first, (IntCell) this.second, (IntCell) this.third,
                        Float.intBitsToFloat((int) (((PackedOffset) arg).packed & 0xffffffffL)));
                return Unit.INSTANCE;
            }
            // Attaches a LifecycleWatcher to the owner's lifecycle and returns a disposer; the
            // watcher and the disposer share the same pending holder, which starts empty.
            case 15 -> {
                LifecycleHolder owner = (LifecycleHolder) this.first;
                EventCallback callback = (EventCallback) this.second;
                ValueFunction onEvent = (ValueFunction) this.third;
                DisposeScope disposeScope = (DisposeScope) arg;
                ObjectRef pending = new ObjectRef();
                LifecycleWatcher watcher = new LifecycleWatcher(callback, pending, onEvent, (byte) 0);
                owner.lifecycle().addObserver(watcher);
                // The disposer receives the owner and the very watcher added above, so disposal
                // can act on that observer.
                return new DisposeLambda(owner, watcher, pending, (byte) 2);
            }
            // Same setup as case 15, but with a StateCallback and different watcher and disposer
            // tags.
            case 16 -> {
                LifecycleHolder owner = (LifecycleHolder) this.first;
                StateCallback callback = (StateCallback) this.second;
                ValueFunction onEvent = (ValueFunction) this.third;
                DisposeScope disposeScope = (DisposeScope) arg;
                ObjectRef pending = new ObjectRef();
                LifecycleWatcher watcher = new LifecycleWatcher(callback, pending, onEvent, (byte) 1);
                owner.lifecycle().addObserver(watcher);
                return new DisposeLambda(owner, watcher, pending, (byte) 1);
            }
            // Configures a graphics layer: translationY comes from the dp offset converted with
            // density, the given shape is applied and clipping is turned off.
            case 17 -> {
                PixelDensity density = (PixelDensity) this.first;
                LayerShape shape = (LayerShape) this.second;
                MutableStateFlow offset = (MutableStateFlow) this.third;
                LayerScope layer = (LayerScope) arg;
                // The offset flow is read each time this block runs, so the dp value current at
                // that moment is used.
                layer.setTranslationY(density.toPx(((DpValue) offset.getValue()).amount));
                layer.setShape(shape);
                layer.setClip(false);
                return Unit.INSTANCE;
            }
            // For a changed key, gathers every scope recorded under it into the list in collected,
            // creating the list on first use; an unchanged key or one with no scopes leaves
            // collected as it was.
            case 18 -> {
                Set changedKeys = (Set) this.first;
                ScopeIndex index = (ScopeIndex) this.second;
                ObjectRef collected = (ObjectRef) this.third;
                if (changedKeys.contains(arg)) {
                    Object scopes = index.scopes.lookup(arg);
                    if (scopes != null) {
                        // The index holds either a single scope or a PackedSet of scopes under a
                        // key; both paths add to the same lazily created list.
                        if (scopes instanceof PackedSet) {
                            PackedSet set = (PackedSet) scopes;
                            Object[] elements = set.elements;
                            long[] metadata = set.metadata;
                            // Each metadata word covers 8 slots; with fewer than two metadata
                            // words nothing is scanned.
                            int lastGroup = metadata.length - 2;
                            if (lastGroup >= 0) {
                                int group = 0;
                                while (true) {
                                    long word = metadata[group];
                                    // Each metadata byte below 0x80 marks an occupied slot.
                                    if ((~word << 7 & word & 0x8080808080808080L) != -9187201950435737472L) {
                                        // Every group before lastGroup scans 8 slots and lastGroup
                                        // scans 7: for lastGroup 2, groups 0 and 1 give 8 - 0, and
                                        // group 2 gives 8 - 1.
                                        int slots = 8 - (~(group - lastGroup) >>> 31);
                                        for (int slot = 0; slot < slots; slot++) {
                                            if ((0xffL & word) < 128L) {
                                                // A slot's element sits at group * 8 + slot, so
                                                // group 1, slot 3 reads elements[11].
                                                ObservedScope scope = (ObservedScope) elements[(group << 3) + slot];
                                                Object list = collected.element;
                                                // collected stays null while nothing matches, so a
                                                // caller sees null rather than an empty list when no
                                                // scope was found.
                                                if (list == null) {
                                                    list = new ArrayList<>();
                                                    collected.element = list;
                                                }
                                                ((List) list).add(scope);
                                            }
                                            // Shifting moves the next slot's byte into the low 8
                                            // bits tested above.
                                            word >>= 8;
                                        }
                                        // Only lastGroup scans fewer than 8 slots, so this exits
                                        // once it has been scanned.
                                        if (slots != 8) {
                                            break;
                                        }
                                    }
                                    if (group == lastGroup) {
                                        break;
                                    }
                                    group++;
                                }
                            }
                        } else {
                            ObservedScope scope = (ObservedScope) scopes;
                            Object list = collected.element;
                            if (list == null) {
                                list = new ArrayList<>();
                                collected.element = list;
                            }
                            ((List) list).add(scope);
                        }
                    }
                }
                return Unit.INSTANCE;
            }
            // Registers handler with the dispatcher only when state has none yet and returns a
            // DetachLambda for it; a state that already has a handler is reported through
            // failWithParts and null is returned.
            case 19 -> {
                NavEventState state = (NavEventState) this.first;
                NavEventHandler handler = (NavEventHandler) this.second;
                EventDispatcher dispatcher = (EventDispatcher) this.third;
                DisposeScope disposeScope = (DisposeScope) arg;
                if (state.handler == null) {
                    // state.handler is set before registering, so a second attempt on the same
                    // state takes the failure path.
                    state.handler = handler;
                    EventDispatcher.register(dispatcher, handler);
                    return new DetachLambda(handler, state, (byte) 2);
                }
                SharedHelpers.failWithParts("NavigationEventState '", state,
                        "' is already registered with a NavigationEventHandler '", handler, "'.");
                return null;
            }
            // Registers a StateListener for state in the host's registry and an observer on
            // owner's lifecycle, returning a ListenerDisposer that holds owner, observer, host and
            // listener.
            case 20 -> {
                ListenerHost host = (ListenerHost) this.first;
                LifecycleHolder owner = (LifecycleHolder) this.second;
                MutableStateFlow state = (MutableStateFlow) this.third;
                ((DisposeScope) arg).getClass();
                StateListener listener = new StateListener(state);
                HostLifecycleObserver observer = new HostLifecycleObserver(host, state, (byte) 1);
                // Locks are taken host first, then registry; the guard check runs before the
                // listener is added and refresh runs after, all while both locks are held.
                synchronized (host) {
                    ListenerRegistry registry = host.registry;
                    synchronized (registry) {
                        registry.guard.check("registerListener");
                        registry.listeners.add(listener);
                        registry.refresh();
                    }
                }
                // The lifecycle observer is added only after the listener is already in the
                // registry.
                owner.lifecycle().addObserver(observer);
                return new ListenerDisposer(owner, observer, host, listener);
            }
            // Toggles a product in the selection: a selected id is removed, an unselected one is
            // added while fewer than selectionLimit are selected, and otherwise limitMessage
            // becomes the error. With limit 3 and {a, b, c}, tapping d sets the error and keeps
            // the set, while tapping b leaves {a, c}.
            case 21 -> {
                ProductSearchViewModel model = (ProductSearchViewModel) this.first;
                MutableStateFlow settings = (MutableStateFlow) this.second;
                String limitMessage = (String) this.third;
                CatalogProduct item = (CatalogProduct) arg;
                item.getClass();
                int limit = ((ProductSearchScreenState) settings.getValue()).selectionLimit;
                kotlinx.coroutines.flow.MutableStateFlow uiState = model.uiState;
                Set selected = ((ProductSearchState) uiState.getValue()).selected;
                String id = item.id;
                if (selected.contains(id)) {
                    // plus and minus build new sets, so the set inside the current state object is
                    // left unchanged.
                    selected = kotlin.collections.SetsKt.minus(selected, id);
                } else if (selected.size() < limit) {
                    selected = kotlin.collections.SetsKt.plus(selected, id);
                } else {
                    model.setErrorMessage(limitMessage);
                }
                // saveState runs on every path, the limit error included, with a copy of the
                // current state carrying the selected set computed above.
                model.saveState(ProductSearchState.copy((ProductSearchState) uiState.getValue(), null, selected, null, false, null, false, null, null, false, 509));
                return Unit.INSTANCE;
            }
            // Claims key for entry in the holder: any restored state under key is removed, entry
            // is registered, and the returned DisposeLambda captures holder, key and entry. A key
            // that is already registered is reported through failWithKey and null is returned.
            case 22 -> {
                SaveableHolder holder = (SaveableHolder) this.first;
                Object key = this.second;
                RegistryEntry entry = (RegistryEntry) this.third;
                DisposeScope disposeScope = (DisposeScope) arg;
                KeyedMap registries = holder.registries;
                if (!registries.containsKey(key)) {
                    holder.restoredStates.remove(key);
                    registries.put(key, entry);
                    return new DisposeLambda(holder, key, entry, (byte) 4);
                }
                SharedHelpers.failWithKey(key, " was used multiple times ", "Key ");
                return null;
            }
            // Sets the label, and adds selectedLabel as a secondary label only when the info
            // counts as selected.
            case 23 -> {
                String label = (String) this.first;
                SelectionInfo info = (SelectionInfo) this.second;
                String selectedLabel = (String) this.third;
                SemanticsReceiver receiver = (SemanticsReceiver) arg;
                SemanticsProps.applyLabel(receiver, label);
                if (SelectionChecks.isSelected(info)) {
                    SemanticsProps.applySecondaryLabel(receiver, selectedLabel);
                }
                return Unit.INSTANCE;
            }
            // Drag update for text selection: when the manager is editable, laid out and holds
            // non-empty text, the selection is updated to the pointer position and the change is
            // consumed.
            case 24 -> {
                TextDragObserver observer = (TextDragObserver) this.first;
                SharedHelpers adjustment = (SharedHelpers) this.second;
                BooleanRef handled = (BooleanRef) this.third;
                PointerChange change = (PointerChange) arg;
                long position = change.position;
                SelectionManager manager = observer.manager;
                LayoutHolder layoutHolder = manager.layoutHolder;
                TextInput textInput = manager.textInput;
                LayoutResult layout = layoutHolder.layoutResult();
                boolean consumed = false;
                if (manager.editable && layout != null && textInput.value().text.length() != 0) {
                    // updateSelection runs on every qualifying event; only a result differing from
                    // the current selection clears selectionUnchanged, and the event is consumed
                    // either way.
                    if (!RangeChecks.sameRange(textInput.value().selection, observer.updateSelection(position, adjustment, layout, false))) {
                        observer.selectionUnchanged = false;
                    }
                    consumed = true;
                }
                // When nothing was consumed, both the pointer change and handled are left
                // untouched.
                if (consumed) {
                    change.consume();
                    handled.element = true;
                }
                return Unit.INSTANCE;
            }
            // Builds a RestoreHandle from the captured set, content lambda and function together
            // with the RestoreScope argument.
            case 25 -> {
                return new RestoreHandle((Set) this.first, (ContentLambda) this.second, (RestoreScope) arg, (ValueFunction) this.third);
            }
            case 26 -> {
                FailureHandler failureHandler = (FailureHandler) this.first;
                EventDispatcher dispatcher = (EventDispatcher) this.second;
                UndeliveredHandler undeliveredHandler = (UndeliveredHandler) this.third;
                Throwable throwable = (Throwable) arg;
                // After the failure handler runs, the channel is closed with the same throwable.
                // Every element still buffered is then handed to undeliveredHandler until poll
                // yields no value.
                failureHandler.onFailure(throwable);
                EventChannel channel = (EventChannel) dispatcher.channel;
                channel.close(throwable, false);
                while (true) {
                    Object pending = ChannelResults.valueOrNull(channel.poll());
                    if (pending == null) {
                        return Unit.INSTANCE;
                    }
                    undeliveredHandler.onUndelivered(pending, throwable);
                }
            }
            // Start of a cursor-handle drag: dragStart is set to the center of the cursor
            // rectangle, dragTotal is reset to 0, the handle is shown and the drag position is set
            // to the layout origin in root coordinates.
            case 27 -> {
                LongRef dragStart = (LongRef) this.first;
                SelectionManager manager = (SelectionManager) this.second;
                LongRef dragTotal = (LongRef) this.third;
                PackedOffset offset = (PackedOffset) arg;
                dragStart.element = RectMath.center(manager.currentLayout().cursorRect());
                dragTotal.element = 0L;
                manager.setCursorHandleVisible(true);
                Coordinates coordinates = manager.coordinates();
                // Without attached coordinates the fixed constant is stored instead of a root
                // position.
                long rootPosition = coordinates != null ? coordinates.localToRoot(0L) : 9205357640488583168L;
                manager.dragPosition.setValue(new PackedOffset(rootPosition));
                // The handle update uses dragStart, so it begins at the cursor center; the offset
                // argument is not read.
                manager.updateHandle(HandleKind.Cursor, dragStart.element);
                return Unit.INSTANCE;
            }
            // Tap handler for every other tag: onTap always runs first, and only an editable,
            // interactive manager then requests input, shows the toolbar for non-empty text,
            // clears the handle state and collapses the selection at the tapped offset.
            default -> {
                BoundAction onTap = (BoundAction) this.first;
                SelectionManager manager = (SelectionManager) this.second;
                InputRequester requester = (InputRequester) this.third;
                PackedOffset position = (PackedOffset) arg;
                onTap.run();
                boolean editable = manager.editable;
                LayoutHolder layoutHolder = manager.layoutHolder;
                if (editable && manager.interactive) {
                    requester.request();
                    // The toolbar is skipped for empty text, but the input request and the
                    // collapsed selection still apply.
                    if (manager.textInput.value().text.length() > 0) {
                        manager.setToolbarVisible(true);
                    }
                    manager.setHandleState(HandleState.None);
                    // offsetAt maps the packed tap position to a text offset, and collapsedAt
                    // turns it into an empty range there, which puts the cursor at the tap.
                    manager.setSelection(TextRanges.collapsedAt(layoutHolder, layoutHolder.offsetAt(position.packed)));
                }
                return Unit.INSTANCE;
            }
        }
    }
}
