/*
 * Supplies delete SQL for the WorkProgress table: kind 0 deletes the rows matching one bound
 * work_spec_id, and any other kind deletes every row.
 */
package unnamed;

public final class WorkProgressDeleteQuery extends RoomQuery {
   public final int kind;

   public WorkProgressDeleteQuery(QueryDatabase appDatabase, int kind) {
      super(appDatabase);
      this.kind = kind;
   }

   @Override
   public final String createQuery() {
      switch (this.kind) {
         case 0:
            return "DELETE from WorkProgress where work_spec_id=?";
         default:
            return "DELETE FROM WorkProgress";
      }
   }
}
