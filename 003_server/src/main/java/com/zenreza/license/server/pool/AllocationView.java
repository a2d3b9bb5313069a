package com.zenreza.license.server.pool;

import java.time.Instant;

/**
 * View model for a single allocation row in the allocation monitor browser UI.
 *
 * <p>Each allocation tracks how many cores an instance holds from a pool grant.
 * Once {@code lease_expires} has passed, the {@link AllocationCleanupService}
 * removes the row and returns the cores to the pool.
 *
 * <p>An allocation is considered <b>active</b> when {@code leaseExpires} is in the future,
 * and <b>stale</b> when it is in the past (cleanup pending).
 */
public class AllocationView {

    /**
     * This is an immutable snapshot of one row. The relative-time labels are fixed when the view
     * is built, so they describe the moment of the request, not the moment the page is read.
     */
    private final String   id;
    private final String   grantId;
    private final String   tenant;
    private final String   product;
    private final String   instanceId;
    private final String   userId;
    private final int      cores;
    private final Instant  firstSeen;
    private final Instant  lastSeen;
    private final Instant  leaseExpires;
    /** "ACTIVE" or "STALE" */
    private final String   health;
    /** Badge class: "success" or "danger" */
    private final String   healthBadge;
    /**
     * firstSeenLabel, lastSeenLabel and expiresInLabel are relative ("3m ago", "in 2h").
     * leaseExpiresLabel is absolute UTC in "yyyy-MM-dd HH:mm".
     */
    private final String   firstSeenLabel;
    private final String   lastSeenLabel;
    private final String   leaseExpiresLabel;
    private final String   expiresInLabel;
    /** True when the instance id starts with {@code license-borrow-}. */
    private final boolean  borrowed;

    /**
     * Argument order must match the call in AllocationMonitorService.getAllocations. Neighbouring
     * parameters share types (the three instants, the four label strings), so a swap still
     * compiles.
     */
    public AllocationView(
            String  id,
            String  grantId,
            String  tenant,
            String  product,
            String  instanceId,
            String  userId,
            int     cores,
            Instant firstSeen,
            Instant lastSeen,
            Instant leaseExpires,
            String  health,
            String  healthBadge,
            String  firstSeenLabel,
            String  lastSeenLabel,
            String  leaseExpiresLabel,
            String  expiresInLabel,
            boolean borrowed) {
        this.id                = id;
        this.grantId           = grantId;
        this.tenant            = tenant;
        this.product           = product;
        this.instanceId        = instanceId;
        this.userId            = userId;
        this.cores             = cores;
        this.firstSeen         = firstSeen;
        this.lastSeen          = lastSeen;
        this.leaseExpires      = leaseExpires;
        this.health            = health;
        this.healthBadge       = healthBadge;
        this.firstSeenLabel    = firstSeenLabel;
        this.lastSeenLabel     = lastSeenLabel;
        this.leaseExpiresLabel = leaseExpiresLabel;
        this.expiresInLabel    = expiresInLabel;
        this.borrowed          = borrowed;
    }

    /**
     * Getter names define the property names that the template and the JSON API expose, with
     * isBorrowed becoming "borrowed". Renaming a getter changes both outputs.
     */
    public String  getId()                { return id;                }
    public String  getGrantId()           { return grantId;           }
    public String  getTenant()            { return tenant;            }
    public String  getProduct()           { return product;           }
    public String  getInstanceId()        { return instanceId;        }
    public String  getUserId()            { return userId;            }
    public int     getCores()             { return cores;             }
    public Instant getFirstSeen()         { return firstSeen;         }
    public Instant getLastSeen()          { return lastSeen;          }
    public Instant getLeaseExpires()      { return leaseExpires;      }
    public String  getHealth()            { return health;            }
    public String  getHealthBadge()       { return healthBadge;       }
    public String  getFirstSeenLabel()    { return firstSeenLabel;    }
    public String  getLastSeenLabel()     { return lastSeenLabel;     }
    public String  getLeaseExpiresLabel() { return leaseExpiresLabel; }
    public String  getExpiresInLabel()    { return expiresInLabel;    }
    public boolean isBorrowed()           { return borrowed;          }
}
