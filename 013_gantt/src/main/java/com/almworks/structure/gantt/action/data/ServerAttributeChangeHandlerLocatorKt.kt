package com.almworks.structure.gantt.action.data
