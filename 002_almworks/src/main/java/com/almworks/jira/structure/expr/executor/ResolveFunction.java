/*
 * Converts strings, numbers and entities into entity values of one target kind: issue constants or
 * users. Each instance holds a predicate that recognises identities already of that kind and a
 * function that maps a string to a result. extractTrailingParameters packs both, with the function
 * support, into a ResolveVisitor, and applyToSingleValue sends each value through it. Matching
 * entities are kept, other values are resolved through their string form, undefined stays
 * undefined and errors are rethrown. A lookup can give undefined, one entity or an array of
 * entities.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.CoreItemTypes;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.AbstractExprValueVisitor;
import com.almworks.jira.structure.expr.value.ArrayExprValue;
import com.almworks.jira.structure.expr.value.EntityExprValue;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.NumberExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;
import com.almworks.jira.structure.expr.value.StringExprValue;
import com.almworks.jira.structure.util.UserDisplayNameSearcher;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import java.text.Collator;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Resolves a string or entity value to an entity.
 */
public class ResolveFunction <T> extends MonadicFunction<ResolveFunction.ResolveVisitor> {
    /**
     * The collator comes from ExprEqualityComparer, so names are compared with that collator
     * rather than with String.equals.
     */
    private static final Collator COLLATOR = ExprEqualityComparer.getCollator();

    /**
     * Decides when an incoming entity already has the target kind and can be returned unchanged.
     */
    private final Predicate<ItemIdentity> myIdentityPredicate;
    /**
     * Maps a string to UNDEFINED, a single entity or an array of entities.
     */
    private final Function<String, ExprValue> myResolveFunction;

    /**
     * Resolves by direct lookup alone, with no scan over names.
     */
    public ResolveFunction(Function<String, T> getOne, Function<T, ItemIdentity> getIdentity, Predicate<ItemIdentity> identityPredicate) {
        this(null, getOne, null, getIdentity, identityPredicate);
    }

    /**
     * Resolves only by scanning every object and comparing names.
     */
    public ResolveFunction(Supplier<Collection<T>> getAll, Function<T, String> getName, Function<T, ItemIdentity> getIdentity, Predicate<ItemIdentity> identityPredicate) {
        this(getAll, null, getName, getIdentity, identityPredicate);
    }

    private ResolveFunction(Supplier<Collection<T>> getAll, Function<String, T> getOne, Function<T, String> getName, Function<T, ItemIdentity> getIdentity, Predicate<ItemIdentity> identityPredicate) {
        // Either lookup may be null here; resolve tries getOne first and getAll second.
        this(identityPredicate, name -> resolve(name, getAll, getOne, getName, getIdentity));
    }

    private ResolveFunction(Predicate<ItemIdentity> identityPredicate, Function<String, ExprValue> resolveFunction) {
        myIdentityPredicate = identityPredicate;
        myResolveFunction = resolveFunction;
    }

    public static ResolveFunction<IssueConstant> issueConstant(ConstantsManager constantsManager, String itemType) {
        String constantType = CoreItemTypes.simplifyType(itemType);
        // Both lookups are used: the string is first tried as a constant id of the simplified type
        // and then compared against the names of all constants of that type. Identities are string
        // ids under the full itemType.
        return new ResolveFunction<>(() -> constantsManager.getConstantObjects(constantType), id -> constantsManager.getConstantObject(constantType, id), IssueConstant::getName, id -> ItemIdentity.stringId(itemType, id.getId()), id -> id.isStringId() && itemType.equals(id.getItemType()));
    }

    public static ResolveFunction<ApplicationUser> user(UserManager userManager, UserDisplayNameSearcher userDisplayNameSearcher) {
        // Tries the string as a user key, then as a username, then as a display name. This path
        // skips resolve, so a blank string is passed to the lookups as it is.
        return new ResolveFunction<>(CoreIdentities::isUser, keyOrName -> {
            ApplicationUser user;
            user = userManager.getUserByKey(keyOrName);
            if (user != null) {
                return userAsEntity(user);
            }

            user = userManager.getUserByName(keyOrName);
            if (user != null) {
                return userAsEntity(user);
            }

            List<ApplicationUser> users = userDisplayNameSearcher.getUsersByDisplayName(keyOrName);
            // Display-name matches always come back as an array, even when only one user matches,
            // unlike a single name match in resolve.
            return users.isEmpty() ? SpecialExprValue.UNDEFINED : ArrayExprValue.wrap(users.stream().map(ResolveFunction::userAsEntity).collect(Collectors.toList()));
        });
    }

    private static ExprValue userAsEntity(ApplicationUser user) {
        return EntityExprValue.of(CoreIdentities.user(user));
    }

    private static <T> ExprValue resolve(String name, Supplier<Collection<T>> getAll, Function<String, T> getOne, Function<T, String> getName, Function<T, ItemIdentity> getIdentity) {
        // A blank name gives undefined without any lookup.
        if (StringUtils.isBlank(name)) {
            return SpecialExprValue.UNDEFINED;
        }

        // An exact hit by getOne wins, and the name scan is then skipped.
        if (getOne != null) {
            T obj = getOne.apply(name);
            if (obj != null) {
                return new EntityExprValue(getIdentity.apply(obj));
            }
        }

        if (getAll != null) {
            // Each call reads the whole collection again, so the cost grows with the number of
            // objects.
            List<ExprValue> filtered = getAll.get().stream()
                    .filter(it -> COLLATOR.equals(getName.apply(it), name))
                    .map(it -> new EntityExprValue(getIdentity.apply(it)))
                    .collect(Collectors.toList());

            // No match gives undefined, one match gives the entity itself and two or more give an
            // array.
            if (filtered.isEmpty()) {
                return SpecialExprValue.UNDEFINED;
            } else if (filtered.size() == 1) {
                return filtered.get(0);
            } else {
                return ArrayExprValue.wrap(filtered);
            }
        }

        return SpecialExprValue.UNDEFINED;
    }

    @Override
    public ResolveVisitor extractTrailingParameters(ExprFunctionArguments arguments) {
        arguments.require(0);
        // A new visitor is built for each call, binding this call's function support.
        return new ResolveVisitor((ExprFunctionSupport) arguments, myIdentityPredicate, myResolveFunction);
    }

    @Override
    public ExprValue applyToSingleValue(ExprValue value, ResolveVisitor visitor, ExprFunctionSupport functionSupport) {
        return value.accept(visitor);
    }

    static class ResolveVisitor extends AbstractExprValueVisitor<ExprValue> {
        private final ExprFunctionSupport myFunctionSupport;
        private final Predicate<ItemIdentity> myIdentityPredicate;
        private final Function<String, ExprValue> myResolveFunction;

        public ResolveVisitor(ExprFunctionSupport functionSupport, Predicate<ItemIdentity> identityPredicate, Function<String, ExprValue> resolveFunction) {
            // The function passed to the superclass throws VALUE_TYPE_ERROR for any value it is
            // applied to.
            super((Function<ExprValue, ExprValue>) x -> { throw new ErrorValueException(SpecialExprValue.VALUE_TYPE_ERROR); });
            myFunctionSupport = functionSupport;
            myIdentityPredicate = identityPredicate;
            myResolveFunction = resolveFunction;
        }

        @Override
        public ExprValue visitEntity(EntityExprValue entityExprValue) {
            // An entity of another kind is not rejected: its string value is resolved by name, so
            // it can still map to a target entity.
            if (myIdentityPredicate.test(entityExprValue.getItemIdentity())) {
                return entityExprValue;
            }

            return myResolveFunction.apply(myFunctionSupport.getStringValueInternal(entityExprValue));
        }

        @Override
        public ExprValue visitString(StringExprValue stringExprValue) {
            return myResolveFunction.apply(stringExprValue.getString());
        }

        @Override
        public ExprValue visitNumber(NumberExprValue numberExprValue) {
            // Numbers are resolved through their text, so a numeric id or key can be given as a
            // number.
            return myResolveFunction.apply(numberExprValue.toStringValue());
        }

        @Override
        public ExprValue visitUndefined() {
            return SpecialExprValue.UNDEFINED;
        }

        @Override
        public ExprValue visitError(SpecialExprValue specialExprValue) {
            // Errors are rethrown as exceptions rather than returned as values.
            throw new ErrorValueException(specialExprValue);
        }
    }
}
