package com.almworks.structure.gantt.action.user.service
